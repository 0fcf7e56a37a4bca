package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** The new Keyring password card: the password [choice], then Back (leaves
 *  rebuilding) and Continue (opens each server with the chosen password). */
@Composable
fun ColumnScope.LockedScreenContent(choice: PwChoice, model: VaultModel, rebuilding: MutableState<Boolean>) {
    CardTitle(LpIcons.key, "New Keyring password", "For a fresh ElbeRia Keyring.")
    PasswordChoice(choice, model.platform::copy)
    // Continue stays disabled until choice.valid holds, so openEachServer only receives a password
    // the choice accepts; Back just clears rebuilding.
    ButtonRow(listOf(
        Btn("Back", LpIcons.arrowLeft) { rebuilding.value = false },
        Btn("Continue", LpIcons.check, PillStyle.POSITIVE, enabled = choice.valid,
                onClick = { model.openEachServer(choice.value) }).spin(model, "Opening…")))
}
