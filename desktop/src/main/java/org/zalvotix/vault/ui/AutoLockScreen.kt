/*
 * Shows the auto-lock page as one card. The remembered menuOpen flag is handed to the card
 * content, so an open menu lasts across recompositions.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.LpIcons

/** How long ElbeRia stays open with no use. */
@Composable
fun AutoLockScreen(m: VaultModel) {
    val menuOpen = remember { mutableStateOf(false) }
    VaultPage("Auto-lock", "When ElbeRia locks by itself", LpIcons.clock, onBack = { m.back() }) {
        VCard { with(AutoLockScreenCardContent(menuOpen, m)) { invoke() } }
    }
}
