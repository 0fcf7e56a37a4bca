package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.InfoButton

/** Refreshes the links when this screen is focused. */
internal suspend fun refreshIfFocused(focused: Boolean, m: VaultModel) {
    // When not focused, this returns at once without refreshing.
    if (focused) m.refreshLinks()
}

/**
 * The refresh icon for the server list, with an info button explaining it. A
 * refresh asks the ZalvoTix app for the server list again and reopens each
 * vault.
 */
@Composable
internal fun HomeScreenRefresh(m: VaultModel) {
    // The busy state comes from m.refreshing; each tap calls refreshServers.
    RefreshIcon("Refresh your servers", m.refreshing) { m.refreshServers() }
    InfoButton(
        "Your servers",
        "Each server keeps its own vault. Refresh asks the ZalvoTix app for " +
            "your servers again and opens each vault again.",
    )
}
