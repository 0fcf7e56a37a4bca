/*
 * Requests focus after a short pause, ignoring any failure.
 */
package org.zalvotix.vault.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun FocusAfterDelay(pwFocus: FocusRequester) {
    delay(60)
    runCatching { pwFocus.requestFocus() }
}
