/*
 * Renders the unlock form: a heading chosen by passOn, a password field, any lock error and a
 * single unlock button. The typed password lives in mainState, which the caller owns. The same
 * state is handed to EnterUnlockKey, so the key handler and the button both read what was typed
 * and pass it to model.unlock.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

@Composable
fun ColumnScope.UnlockContent(
    model: VaultModel,
    mainState: MutableState<String>,
) {
        if (model.passOn) {
            KeyringCardTitle("Unlock ElbeRia", "Your password opens your vault. Or your recovery code.")
        } else {
            KeyringCardTitle("Unlock your Keyring", "The Keyring password opens the ElbeRia Keyring, which opens every server's vault.")
        }
        val pwFocus = remember { FocusRequester() }
        // Keyed on model.focusUnlock, so the effect runs again and refocuses the password field
        // whenever that value changes, not only on first display.
        LaunchedEffect(model.focusUnlock) { FocusAfterDelay(pwFocus) }
        var password by mainState
        LpField(
            "",
            value = password,
            onValueChange = { password = it },
            // Enter in the password field unlocks like the button does
            modifier = Modifier.focusRequester(pwFocus).onPreviewKeyEvent(EnterUnlockKey(model, mainState)),
            placeholder = if (model.passOn) "Your password" else "Keyring password",
            password = true,
        )
        model.lockedError?.let { Warn(it) }
        // The button is disabled while the password is empty, so this button never calls
        // model.unlock with empty input.
        ButtonRow(listOf(
            Btn(
                "Open my vault", LpIcons.unlock, PillStyle.POSITIVE,
                enabled = password.isNotEmpty(),
            ) { model.unlock(password) }.spin(model, busyLabel = "Opening…"),
        ))
    }
