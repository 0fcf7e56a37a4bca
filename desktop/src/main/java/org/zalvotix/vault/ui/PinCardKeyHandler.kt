package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Enter in the PIN field unlocks with the typed PIN, so a keyboard doesn't have to
 *  reach for a button. */
class PinCardKeyHandler(
    private val m: VaultModel,
    private val pin: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.key != Key.Enter && e.key != Key.NumPadEnter) return false
        // Key-down only, so one press doesn't also fire again on key-up.
        if (e.type != KeyEventType.KeyDown) return false
        // An empty PIN or a busy model leaves Enter unconsumed.
        if (pin.value.isEmpty() || m.busy) return false
        m.unlockWithPin(pin.value); pin.value = ""
        return true
    }
}
