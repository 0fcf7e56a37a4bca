/*
 * Shows the join form only when the model's pending join prompt is for this server id, and a green
 * notice otherwise. The email field starts from the prompt's address.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/** Moves one server's keys into the user's own account, once they sign in to it. */
@Composable
fun JoinAccountScreen(m: VaultModel, id: String) {
    val jp = m.joinPrompt
    val email = remember { mutableStateOf(jp?.email ?: "") }
    val pw = remember { mutableStateOf("") }
    // The subtitle falls back to the prompt's server name when the model has no view for this id.
    VaultPage("Your own account", m.serverView(id)?.name ?: jp?.serverName, LpIcons.key, onBack = { m.back() }) {
        if (jp == null || jp.serverId != id) {
            Note(m.joinNotice ?: "There is nothing to move now.", LpIcons.check, Lp.green)
        } else {
            VCard { JoinAccountCard(m, email, pw) }
            ButtonRow(listOf(Btn("Not now", LpIcons.x) { m.joinNotNow() }))
        }
    }
}
