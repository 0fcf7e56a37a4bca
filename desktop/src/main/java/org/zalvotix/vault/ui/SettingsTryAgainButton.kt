/*
 * Draws one primary pill that calls retryBackup on the model, passing m.busy and Trying… as its
 * busy state and label.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

// The button — try the back-up again.
@Composable
fun SettingsTryAgainButton(m: VaultModel) {
    // The click lambda is remembered per model, so it changes only when m does.
    PillButton(label = "Try again", icon = LpIcons.refresh, onClick = remember(m) { { m.retryBackup() } }, modifier = Modifier, style = PillStyle.PRIMARY, enabled = true, busy = m.busy, busyLabel = "Trying…")
}
