/*
 * Builds a key handler that passes the typed text to unlock when either Enter key goes down.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

fun EnterUnlockKey(m: VaultModel, mainState: MutableState<String>): ((KeyEvent) -> Boolean) = { ev ->
    val isEnter = ev.key == Key.Enter || ev.key == Key.NumPadEnter
    if (isEnter && ev.type == KeyEventType.KeyDown && mainState.value.isNotEmpty() && !m.busy) {
        m.unlock(mainState.value)
        true
    } else {
        false
    }
}
