package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.ItemText

/**
 * The tray of meta chips under a server: its state, its "Keep a copy" state and
 * a count chip per item type, which opens the server at that type.
 */
@Composable
internal fun FlowRowScope.HomeScreenChipTray(v: ServerView, m: VaultModel) {
    // stateChip returns a composable, so the trailing call draws it.
    stateChip(v)()
    copyChip(m, v)

    // No counts while the vault is still reading its items, nor while it is
    // neither open nor holding any items.
    val reading = v.loading && !v.synced && v.items.isEmpty()
    // Items already read count as enough to show chips whatever the access state.
    val offered = v.items.isNotEmpty() ||
        v.access is Access.Opened || v.access is Access.Fixed
    // An empty vault that is open or fixed still gets a "No items" chip.
    if (!reading && offered) {
        if (v.items.isEmpty()) {
            MetaChip("No items", LpIcons.key, Lp.faint)
        } else {
            for ((t, n) in ItemText.counts(v.items)) {
                MetaChip(t.count(n), typeIcon(t), Lp.green, onClick = {
                    m.openType = t
                    m.go(Screen.Server(v.conn.id))
                })
            }
        }
    }
}
