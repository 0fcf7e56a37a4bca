/*
 * Draws a row naming the current save choice and, while the shared menu flag is true, an options
 * sheet of all choices. Both states are owned by the caller: this class only reads menu and sets
 * it false on dismiss, never true.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.ColumnScope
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

/**
 * Entry row showing the currently chosen save option; while the menu
 * is open, a sheet lists every choice and picking one makes it current.
 */
class BackupFilesEntry(
    private val choices: List<SaveChoice>,
    private val picked: MutableState<SaveChoice>,
    private val menu: MutableState<Boolean>,
) {

    /**
     * As a ColumnScope extension, the row and sheet are placed in the caller's Column, and reading
     * picked and menu here recomposes on their changes.
     */
    @Composable
    fun ColumnScope.Content() {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Icon(LpIcons.file, null, Modifier.size(22.dp), tint = Lp.cyan)
                // weight(1f) gives the label the leftover width, pushing the chevron to the row's
                // end.
                Text("Save: ${picked.value.title}",
                    modifier = Modifier.weight(1f), color = Lp.strong)
                Icon(LpIcons.chevronDown, null, tint = Lp.cyan)
            }
            if (menu.value) {
                // Only the choice equal to picked gets "Chosen now"; clicking an item only writes
                // picked and does not clear menu.
                OptionsSheet("What to save", null,
                    items = choices.map { c ->
                        MenuItem(LpIcons.file, c.title,
                            if (c == picked.value) "Chosen now" else null,
                            onClick = { picked.value = c })
                    },
                    onDismiss = { menu.value = false })
            }
    }
}
