/*
 * Runs the change-every-password page in three views kept by the model: the server list and
 * password choice, progress while changeAll runs, and the outcome. The strong flag and the own map
 * of typed passwords, keyed by server id, are remembered here. changeAll gets a copy of that map.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.Passwords

/** A new password for every server's vault at once: the choice, then each server's progress. */
@Composable
fun ChangeAllScreen(m: VaultModel) {
    val strong = remember { mutableStateOf(true) }
    val own = remember { mutableStateMapOf<String, String>() }
    val k = m.keyring
    // The servers changeAll changes: placed, not kept separate, with a password to replace.
    val list = k?.servers?.filter { !it.unplaced && !it.separate && it.password != null } ?: emptyList()
    // Ready needs at least one server and, when own passwords are chosen, a STRONG rating for
    // every listed server's typed password, with a missing entry rated as empty. For example, two
    // servers with one strong entry and one blank are not ready.
    val ready = list.isNotEmpty() && (strong.value || list.all { Passwords.strength(own[it.id] ?: "") == Passwords.Strength.STRONG })
    // Leaving from DONE puts the view back to PRE, so the next visit starts at the choice again.
    VaultPage("Change every password", "Each vault gets a new one", LpIcons.key, onBack = {
        if (m.changeView == ChangeView.DONE) m.changeView = ChangeView.PRE
        m.back()
    }) {
        when (m.changeView) {
            ChangeView.PRE -> {
                VCard { ServerList(list) }
                VCard {
                    PasswordChoices(list, strong, own)
                    ButtonRow(listOf(Btn("Change them all", LpIcons.check, PillStyle.POSITIVE, ready && !m.busy) {
                        m.changeAll(strong.value, own.toMap())
                    }.spin(m, "Changing…")))
                }
            }
            ChangeView.RUNNING -> {
                StatusRow(Lp.cyan, LpIcons.key, "Changing the passwords", "Please keep ElbeRia open.", spin = true, primary = true)
                ChangeAllServersCard(list, k, m)
            }
            ChangeView.DONE -> {
                m.changeLine?.let { Note(it, LpIcons.check, Lp.green, bold = true) }
                ChangeAllServersCard(list, k, m)
                ButtonRow(listOf(Btn("Done", LpIcons.check, PillStyle.PRIMARY) { m.changeView = ChangeView.PRE; m.back() }))
            }
        }
    }
}
