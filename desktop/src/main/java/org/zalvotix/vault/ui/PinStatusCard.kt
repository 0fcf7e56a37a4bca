/*
 * Shows the controls for a PIN that is already on: a row about asking for the Keyring password
 * after a restart, and a Turn off button that calls turnOffPin. All state is read from and written
 * to VaultModel.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

class PinStatusCard(
    private val m: VaultModel,
) {
    @Composable
    fun ColumnScope.Content() {
        // Clicking the row passes the inverse of the current setting, while the Toggle passes the
        // value it reports; both go through switchPinAskAfterRestart.
        Row1(LpIcons.lock, Lp.cyan,
            "Ask for the Keyring password after a restart",
            if (m.pinAskAfterRestart) "On. Type it once after ElbeRia closes or " + m.deviceWord + " restarts"
            else "Off. The PIN works straight away, kept locked on " + m.deviceWord,
            true,
            onClick = { m.switchPinAskAfterRestart(!m.pinAskAfterRestart) },
            trailing = { Toggle(m.pinAskAfterRestart) { m.switchPinAskAfterRestart(it) } })
        ButtonRow(listOf(
            Btn("Turn off", LpIcons.x, PillStyle.OUTLINED) { m.turnOffPin() }))
    }
}
