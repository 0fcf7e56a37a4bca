package org.zalvotix.vault.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Focuses the PIN field after a short delay; a failing focus request is ignored. */
suspend fun requestPinFocus(focus: FocusRequester) {
    delay(60)
    // requestFocus throws when the requester is not yet attached.
    try { focus.requestFocus() } catch (e: Throwable) { }
}
