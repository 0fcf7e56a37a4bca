/*
 * Shows a card asking for the keyring password, with the KeyEntry fields from KeyFields and one
 * save button. Pressing it sends the entered value to VaultModel.mainPassword, and the button
 * stays disabled until the entry is valid.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/**
 * Asks for the keyring password that guards every server's vault
 * password on this device.
 */
internal class AddServerKeyring(
    private val key: KeyEntry,
    private val model: VaultModel,
) {
    @Composable
    fun ColumnScope.Content() {
        CardTitle(
            LpIcons.key,
            "Keyring password",
            subtitle = "It opens ElbeRia on this device. Every server's vault password " +
                "is kept behind it, so it is the only one you type. It is never kept anywhere.",
        )

        KeyFields(key)

        // The label is "Save and make my vault" while model.pendingCreate is true and "Save and
        // continue" otherwise. The click passes only key.a to mainPassword, and spin also receives
        // the model and the text "Saving…".
        ButtonRow(listOf(
            spin(Btn(
                if (model.pendingCreate) "Save and make my vault" else "Save and continue",
                LpIcons.check, PillStyle.POSITIVE, enabled = key.valid
            ) { model.mainPassword(key.a) }, model, "Saving…"),
        ))
    }
}
