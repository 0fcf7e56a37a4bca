/*
 * Renders the advanced part of a server's sharing area: a short text on how shares map onto the
 * vault's organisations and collections, and one button to join a share from an email link. The
 * button is enabled only when the vault is not busy and sharing is available, and pressing it just
 * sets the shared joining flag to true, leaving the joining flow to whatever reads that state.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.Sharing

/**
 * Declaring invoke as an operator extension on ColumnScope lets an instance be called like a
 * function inside a column's content.
 */
private class AdvancedCardContent(
    private val server: ServerView,
    private val vault: VaultModel,
    private val sharing: Sharing,
    private val joining: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Advanced {
            Small(
                "Shares are organisations on ${server.name}'s vault, and shared" +
                    " folders are its collections. Each person gets a share's key" +
                    " locked to their own key, and only once its runner has" +
                    " checked their key words."
            )
            ButtonRow(
                listOf(
                    Btn("Join with an email link", LpIcons.link, PillStyle.OUTLINED,
                        enabled = !vault.busy && sharing.available) {
                        // Only raises the caller-owned flag; nothing here resets it.
                        joining.value = true
                    }
                )
            )
        }
    }
}
