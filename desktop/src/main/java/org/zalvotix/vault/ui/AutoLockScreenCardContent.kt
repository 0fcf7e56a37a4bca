package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet

/** The auto-lock card of the auto-lock screen. */
class AutoLockScreenCardContent(
    private val menuOpen: MutableState<Boolean>,
    private val model: VaultModel,
) {
    /**
     * The auto-lock card: how long until ElbeRia locks itself.
     * One row; tapping it opens a sheet to pick a length.
     *
     * The list is the built-in choices plus whatever is already set,
     * so the current length always shows, even if it is not one of
     * the built-in choices.
     */
    @Composable
    fun ColumnScope.invoke() {
        CardTitle(LpIcons.clock, "Lock after", null)
        EntryBox(
            first = true,
            modifier = Modifier.clickable { menuOpen.value = true },
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, with no content description; the text beside it gives
                // the length.
                Icon(
                    imageVector = LpIcons.clock,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Lp.cyan,
                )
                // weight(1f) makes the text take the spare width, so the chevron sits at the row's
                // end.
                Text(
                    text = AutoLock.words(model.autoLockMinutes),
                    modifier = Modifier.weight(1f),
                    color = Lp.strong,
                )
                Icon(
                    imageVector = LpIcons.chevronDown,
                    contentDescription = null,
                    tint = Lp.cyan,
                )
            }
            // The sheet exists only while menuOpen is true: a tap on the row sets it, and
            // dismissing clears it.
            if (menuOpen.value) {
                // distinct() keeps a current length that matches a built-in choice from being
                // listed twice; AutoLockComparator puts a set length of 7 between built-in choices
                // of 5 and 10, and zero (until restart) last.
                val choices = (AutoLock.CHOICES + model.autoLockMinutes)
                    .distinct()
                    .sortedWith(AutoLockComparator())
                    .map { minutes ->
                        MenuItem(
                            icon = LpIcons.clock,
                            title = AutoLock.words(minutes),
                            subtitle = "Chosen now".takeIf { minutes == model.autoLockMinutes },
                        ) { model.setAutoLock(minutes) }
                    }
                OptionsSheet(
                    title = "Lock after",
                    subtitle = "When ElbeRia locks by itself",
                    items = choices,
                    onDismiss = { menuOpen.value = false },
                )
            }
        }
    }
}
