/*
 * Lays out the home header's trailing controls in a top-aligned row with 8 dp gaps. The search
 * toggle reads and writes the search state kept on the shared model.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.Tone

/**
 * The content of the trailing slot: the status button, the search toggle (shown once any
 * server is linked), the lock button, and the settings button.
 */
class HomeScreenRowContent(private val tone: Tone, private val title: String, private val line: String, private val model: VaultModel) {
    @Composable operator fun invoke(scope: RowScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // An empty line is passed as null instead of an empty string.
            StatusButton(tone, title, line.ifEmpty { null })
            if (model.servers.isNotEmpty()) {
                // The icon and label follow searchOpen. Closing the search also resets searchQuery
                // to empty, so a reopened search starts blank.
                HeaderIconButton(
                    if (model.searchOpen) LpIcons.x else LpIcons.search,
                    if (model.searchOpen) "Close the search" else "Search everything",
                    onClick = {
                        model.searchOpen = !model.searchOpen
                        if (!model.searchOpen) model.searchQuery = ""
                    },
                )
            }
            HeaderIconButton(LpIcons.lock, "Lock now", onClick = { model.lock() })
            SettingsButton(model)
        }
    }
}
