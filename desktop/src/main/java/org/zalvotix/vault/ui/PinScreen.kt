/*
 * Shows either the PIN status card or the fields for choosing a PIN, depending on m.pinOn, with
 * the model's notice on top.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/** Turns the PIN on, or shows it is on with its settings. */
@Composable
fun PinScreen(m: VaultModel) {
    // The two field values live here, not in PinScreenFields. They last as long as this page stays
    // composed, even when m.pinOn switches.
    val a = remember { mutableStateOf("") }
    val b = remember { mutableStateOf("") }
    VaultPage("Unlock with a PIN", "A short code instead of the Keyring password", LpIcons.lock, onBack = { m.back() }) {
        m.notice?.let { Note(it, LpIcons.check, Lp.green) }
        VCard {
            if (m.pinOn) {
                CardTitle(LpIcons.lock, "The PIN is on", "It opens the Keyring on ${m.deviceWord}. Five wrong tries turn it off.")
                with(PinStatusCard(m)) { Content() }
            } else {
                CardTitle(LpIcons.lock, "Choose a PIN", "At least 4 characters. It works on ${m.deviceWord} only.")
                with(PinScreenFields(m, a, b)) { Content() }
            }
        }
    }
}
