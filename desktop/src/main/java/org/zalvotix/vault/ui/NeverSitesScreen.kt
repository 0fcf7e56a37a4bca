package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.LpIcons

/** The sites where the browser list stays hidden. */
@Composable
fun NeverSitesScreen(m: VaultModel) {
    VaultPage("Sites you said never to", "In your browser", LpIcons.shield, onBack = { m.back() }) {
        VCard { NeverSitesCardContent(m) }
    }
}
