package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.LpIcons

/** Makes the Keyring: one password that opens every server's vault. */
@Composable
fun SetUpKeyringScreen(m: VaultModel) {
    val key = remember { KeyEntry() }
    VaultPage("Set up your Keyring", "One password for every vault", LpIcons.key, onBack = { m.back() }) {
        VCard { SetUpKeyringCardContent(key, m) }
    }
}
