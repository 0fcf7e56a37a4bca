/*
 * Lays out the devices card body: each peer becomes a phone-icon row carrying a remove button,
 * then one sync button whose click runs the model's sync through its io helper.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** The rows of the devices card: one row per peer, then a button that syncs now. */
@Composable
fun ColumnScope.DeviceRows(model: VaultModel) {
    // The index only flags the first peer's row (i == 0).
    model.peers.forEachIndexed { i, p ->
        Row1(LpIcons.phone, Lp.cyan, p.name, p.state, i == 0, null) {
            PeerRemoveButton(model, p)
        }
    }
    // remember(model) keeps one click lambda across recompositions until the model changes.
    ButtonRow(
        listOf(
            spin(
                Btn("Sync now", LpIcons.refresh, PillStyle.PRIMARY, true, remember(model) { { model.io { model.syncNow() } } }),
                model,
                "Syncing…",
            )
        )
    )
}
