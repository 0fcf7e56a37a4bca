/*
 * Draws the card for choosing a new server password: PasswordChoice edits the PwChoice, and the
 * button only raises the askConfirm flag for the caller to act on.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/**
 * The new server password. The button does not change anything itself;
 * it only asks for confirmation first.
 */
@Composable
fun ChangeServerCard(
    choice: PwChoice,
    m: VaultModel,
    askConfirm: MutableState<Boolean>,
) = VCard {
    CardTitle(
        LpIcons.key, "New password",
        "The ElbeRia Keyring is updated to match. If anything goes wrong, the old one stays.",
    )
    val platform = m.platform
    // The copy reference is remembered keyed on platform, so it is rebuilt only when m.platform
    // changes.
    PasswordChoice(choice, remember(platform) { platform::copy })
    // The onClick lambda is remembered without keys, so it keeps the askConfirm state from the
    // first composition.
    ButtonRow(listOf(spin(Btn("Change password", LpIcons.check, PillStyle.POSITIVE, choice.valid,
        onClick = remember { { askConfirm.value = true } }), m, "Changing…")))
}
