package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

// The Keyring password card of SetUpKeyringScreen: the title, the shared
// KeyFields and the button that sets the Keyring up.
@Composable
fun ColumnScope.SetUpKeyringCardContent(key: KeyEntry, m: VaultModel) {
    // The click reads key.a when pressed, not when composed; remember(m) keeps one lambda per
    // model across recompositions.
    KeyringCardTitle(
        "Keyring password",
        "The ElbeRia Keyring keeps every server's vault password on this device, locked. Its password is the only one you type.",
    )
    KeyFields(key)
    // setUpKey is reachable only while key.valid holds.
    ButtonRow(buttons = listOf(
        Btn(
            label = "Set up my Keyring",
            icon = LpIcons.check,
            style = PillStyle.POSITIVE,
            enabled = key.valid,
            onClick = remember(m) { { m.setUpKey(key.a) } },
        ).spin(m, "Setting up…"),
    ))
}
