package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.Keyring

/**
 * One card for the "every server" case. Lists the given servers, or the
 * Keyring's when none are given, each with the state of its change:
 * a colour and a short line of text.
 */
@Composable
fun ChangeAllServersCard(
    list: List<ConnServer>,
    keyring: Keyring?,
    m: VaultModel,
) = VCard {
    CardTitle(LpIcons.server, "Servers", null)
    // An empty list falls back to the Keyring's servers. With no Keyring either, the card shows
    // only its title.
    val servers = list.ifEmpty { keyring?.servers ?: emptyList() }
    var i = 0
    while (i < servers.size) {
        val s = servers[i]
        // A server with no recorded state is shown as waiting for its turn.
        val state = m.changeStates[s.id] ?: ChangeState.PENDING
        // PENDING and CHANGING both fall to cyan.
        val color = when (state) {
            ChangeState.CHANGED -> Lp.green
            ChangeState.FAILED -> Lp.red
            ChangeState.WAITING -> Lp.amber
            else -> Lp.cyan
        }
        // This `when` has no else, so it covers every state. CHANGED gets no text; its colour and
        // pill show it.
        val label = when (state) {
            ChangeState.CHANGED -> null
            ChangeState.FAILED -> "The old password stays"
            ChangeState.WAITING -> "Finishes by itself"
            ChangeState.PENDING -> "Waiting for its turn"
            ChangeState.CHANGING -> "Checking the new password…"
        }
        // The first row is marked so it is drawn without a separator above it.
        Row1(LpIcons.server, color, s.name, label, i == 0) {
            ChangeStateChip(state)
        }
        i++
    }
}
