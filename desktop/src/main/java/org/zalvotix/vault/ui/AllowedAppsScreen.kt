package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.LpIcons

/** The apps besides ZalvoTix that may ask for your passwords and keys. */
@Composable
fun AllowedAppsScreen(m: VaultModel) {
    VaultPage("Allowed apps", "Apps that use ElbeRia", LpIcons.shield, onBack = { m.back() }) {
        VCard { AllowedAppsCardContent(m)(this) }
    }
}
