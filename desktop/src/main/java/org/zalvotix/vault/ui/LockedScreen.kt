/*
 * Picks one unlock card from the model's flags and local toggles, and the first matching case
 * wins. A damaged connector therefore shows the rebuild path before recovery or the PIN is
 * offered. PinCard sends the typed PIN to the model and blanks the field afterwards.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/**
 * The locked page: the PIN or the password, the ways back in when it is forgotten, and the
 * rebuild when the Keyring can't be opened.
 */
@Composable
fun LockedScreen(m: VaultModel) {
    val mainState = remember { mutableStateOf("") }
    val recovering = remember { mutableStateOf(false) }
    val rebuilding = remember { mutableStateOf(false) }
    val usePassword = remember { mutableStateOf(false) }
    val choice = remember { PwChoice() }

    VaultPage("ElbeRia is locked", if (m.passOn) "Your vault" else "Your Keyring", LpIcons.lock, null) {
        m.unlockReason?.let { Note(it, LpIcons.infoCircle, bold = true) }
        m.lockedNotice?.let { Note(it, LpIcons.clock, Lp.amber) }
        when {
            // Rebuilding is only reachable after KeyringFallback, which is given the rebuilding
            // flag, turns it on.
            m.connectorDamaged && rebuilding.value -> VCard { LockedScreenContent(choice, m, rebuilding) }
            m.connectorDamaged -> VCard { KeyringFallback(rebuilding) }
            recovering.value -> RecoverCard(m, onBack = { recovering.value = false })
            // A PIN that stops working turns pinOn off, and the password card comes back.
            m.pinOn && !usePassword.value -> {
                VCard { PinCard(m) }
                VCard {
                    // Clearing lockedError first keeps a PIN error from showing on the password
                    // card.
                    Row1(LpIcons.key, Lp.cyan, "Use the Keyring password", "Instead of the PIN", true,
                        onClick = { m.lockedError = null; usePassword.value = true })
                }
            }
            else -> {
                VCard { UnlockContent(m, mainState) }
                VCard { RecoveryOptions(m, recovering) }
            }
        }
    }
}

/** The PIN field; Enter or the button unlocks, and the PIN is cleared either way. */
@Composable
private fun ColumnScope.PinCard(m: VaultModel) {
    val pin = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Focus is asked for again each time m.focusUnlock changes.
    LaunchedEffect(m.focusUnlock) { requestPinFocus(focus) }
    KeyringCardTitle("Unlock with your PIN", "The PIN opens the Keyring on ${m.deviceWord}.")
    LpField("", pin.value, { pin.value = it },
        Modifier.focusRequester(focus).onPreviewKeyEvent(PinCardKeyHandler(m, pin)),
        placeholder = "PIN", password = true)
    m.lockedError?.let { Warn(it) }
    // The button is enabled only with a non-empty PIN. The field is cleared right after the call,
    // whatever the outcome.
    ButtonRow(listOf(
        Btn("Unlock", LpIcons.unlock, PillStyle.POSITIVE, enabled = pin.value.isNotEmpty()) {
            m.unlockWithPin(pin.value); pin.value = ""
        }.spin(m, "Opening…"),
    ))
}
