package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/**
 * The new Keyring password: the two fields and the button that seals
 * the Keyring again with it.
 */
@Composable
fun ChangeMainCard(key: KeyEntry, m: VaultModel) = VCard {
    KeyringCardTitle(
        title = "New Keyring password",
        subtitle = "Only the ElbeRia Keyring is sealed again. No server changes.",
    )
    KeyFields(key)
    // The button is enabled only while key.valid holds. The click lambda is remembered per model,
    // so recomposition keeps it until m changes.
    ButtonRow(listOf(spin(Btn("Change Keyring password", LpIcons.check, PillStyle.POSITIVE, key.valid,
        onClick = remember(m) { { m.changeMain(key.a) } }), m, "Changing…")))
}
