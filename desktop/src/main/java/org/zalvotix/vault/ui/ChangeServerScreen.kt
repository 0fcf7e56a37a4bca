/*
 * Shows one server's change-password card and, once the card sets askConfirm, a dialog asking to
 * confirm the change.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.LpIcons

/** A new password for one server's vault, kept in the Keyring once the server takes it. */
@Composable
fun ChangeServerScreen(m: VaultModel, v: ServerView) {
    // The choice is held above both the card and the dialog, so confirming passes the same value
    // the card edited.
    val choice = remember { PwChoice() }
    val askConfirm = remember { mutableStateOf(false) }
    VaultPage("Change password", v.name, LpIcons.key, onBack = { m.back() }) {
        ChangeServerCard(choice, m, askConfirm)
    }
    // Both buttons close the dialog first, and only confirm starts the change.
    if (askConfirm.value) ConfirmDialog(
        "Change the password of ${v.name}?",
        "Its vault takes the new password and your Keyring keeps it. Other devices get it with the Keyring.",
        "Change password",
        onConfirm = { askConfirm.value = false; m.changeServerPassword(v, choice.value) },
        onDismiss = { askConfirm.value = false },
    )
}
