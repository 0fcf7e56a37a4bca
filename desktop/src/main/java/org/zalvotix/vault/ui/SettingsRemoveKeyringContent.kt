package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.LpSwitch

// The Keyring switch — keep it on my servers; while it is being removed, a loading chip.
@Composable
fun SettingsRemoveKeyringContent(m: VaultModel) {
    // Busy with keepKeyring off is read as a removal in progress, so the chip replaces the switch
    // until it ends.
    if (m.busy && !m.keepKeyring) {
        LoadingChip("Removing…")
    } else {
        LpSwitch(
            checked = m.keepKeyring,
            onCheckedChange = remember(m) { { keep: Boolean -> m.switchKeepKeyring(keep) } },
            label = "Keep my Keyring on my servers",
        )
    }
}
