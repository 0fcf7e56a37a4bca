package org.zalvotix.vault.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Pulses the shared inactivity deadline on pointer activity. Listens on the `Initial` pass, which
 * sees every event before any child consumes it, so taps that land on buttons/cards inside the
 * content still reset the timer. Never consumes events, so children still respond.
 */
class TouchPointerEvents(private val model: VaultModel) {
  suspend fun AwaitPointerEventScope.touchEvents() {
    // The loop runs until the enclosing coroutine is cancelled. Each event is ignored, never
    // consumed, and counts as activity.
    while (true) { awaitPointerEvent(PointerEventPass.Initial); model.touch() }
  }
}
