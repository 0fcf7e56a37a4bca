/*
 * Shows the Keyring password page. The remembered KeyEntry keeps what is typed across
 * recompositions and is handed to ChangeMainCard.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.LpIcons

/** A new password for the Keyring. */
@Composable
fun ChangeMainScreen(m: VaultModel) {
    val key = remember { KeyEntry() }
    VaultPage("Keyring password", "The password that opens your Keyring", LpIcons.key, onBack = { m.back() }) {
        ChangeMainCard(key, m)
    }
}
