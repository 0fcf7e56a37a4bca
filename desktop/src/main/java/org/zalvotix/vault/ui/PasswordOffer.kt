/*
 * Asks for the password already used for one server, so it can also unlock this device. Submitting
 * hands it to m.usePasswordHere. Any model passError shows above the buttons.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Offers to unlock ElbeRia on this device with the password already used for a server. */
@Composable
fun PasswordOffer(m: VaultModel) {
    var pw by remember { mutableStateOf("") }
    VCard {
        CardTitle(LpIcons.unlock, "Unlock with your own password",
            "Use the password you use for ${m.passwordServerName()} to open ElbeRia on ${m.deviceWord}, instead of your recovery code.")
        LpField("", pw, { pw = it }, placeholder = "Your password", password = true)
        m.passError?.let { Warn(it) }
        ButtonRow(listOf(
            Btn("Not now", LpIcons.x) { m.skipPasswordOffer() },
            Btn("Use this password", LpIcons.check, PillStyle.POSITIVE, enabled = pw.isNotEmpty()) {
                // Unlike the PIN field, pw is not cleared here, so the typed text stays after the
                // call.
                m.usePasswordHere(pw)
            }.spin(m, "Saving…"),
        ))
    }
}
