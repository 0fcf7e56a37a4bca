/*
 * Draws one primary pill that calls goBackKeyring on the model, passing m.busy and the label
 * Working… as its busy state, so the button follows the model's shared busy flag.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

// The button — the step back from the Keyring screen.
@Composable
fun SettingsGoBackButton(m: VaultModel) {
    // remember(m) keeps one click lambda across recompositions until a different model is passed.
    PillButton(
        label = "Go back",
        icon = LpIcons.arrowLeft,
        onClick = remember(m) { { m.goBackKeyring() } },
        modifier = Modifier,
        style = PillStyle.PRIMARY,
        enabled = true,
        busy = m.busy,
        busyLabel = "Working…",
    )
}
