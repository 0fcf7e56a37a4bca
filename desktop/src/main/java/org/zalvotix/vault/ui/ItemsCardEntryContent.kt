/*
 * Draws the header row of an item filter and, while menuState is true, a sheet of filters to pick
 * from. The header's icon and label follow the current showState and typeState. Picking in the
 * sheet writes those two states, which the caller owns and reads back when it recomposes, and
 * dismissing the sheet clears menuState.
 */
package org.zalvotix.vault.ui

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
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.VaultItem

/**
 * Items card entry content helper.
 */
class ItemsCardEntryContent(
    private val all: List<VaultItem>,
    private val favs: Int,
    private val counts: List<Pair<ItemType, Int>>,
    private val label: String,
    private val showState: MutableState<Show>,
    private val typeState: MutableState<ItemType?>,
    private val menuState: MutableState<Boolean>,
) {
    /** Header row of the entry box, plus the type picker sheet while the menu is open. */
    @Composable
    operator fun invoke(entryBox: ColumnScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                imageVector = if (showState.value == Show.FAVOURITES) {
                    LpIcons.star
                } else {
                    // A null typeState stands for all types and falls back to the list icon.
                    typeState.value?.let { typeIcon(it) } ?: LpIcons.list
                },
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Lp.cyan
            )
            // Weight 1 lets the label take the space between the two icons, pushing the chevron to
            // the row's end.
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = Lp.strong
            )
            Icon(
                imageVector = LpIcons.chevronDown,
                contentDescription = null,
                tint = Lp.cyan
            )
        }
        // The sheet exists only while menuState is true, and its onDismiss sets it back to false.
        if (menuState.value) {
            OptionsSheet(
                title = "Show",
                subtitle = "Choose a kind of item",
                items = listOfNotNull(
                    MenuItem(LpIcons.list, "All types", plural(all.size, "item")) {
                        typeState.value = null
                        showState.value = Show.ALL
                    },
                    if (favs > 0) {
                        MenuItem(LpIcons.star, "Favourites", plural(favs, "item")) {
                            typeState.value = null
                            showState.value = Show.FAVOURITES
                        }
                    } else {
                        null
                    })
                        + counts.map { (t, n) ->
                    MenuItem(
                        typeIcon(t),
                        t.typeTitle(),
                        plural(n, "item")
                    ) {
                        // Per-type entries follow the order of counts, and choosing one also
                        // resets showState to ALL, leaving the favourites view.
                        typeState.value = t
                        showState.value = Show.ALL
                    }
                },
                onDismiss = { menuState.value = false }
            )
        }
    }
}
