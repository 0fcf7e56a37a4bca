/*
 * Draws the two actions for a saved backup server: Replace toggles replace mode in the model, and
 * Remove hands control back to the caller.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

@Composable
internal fun ColumnScope.BackupServerAction(m: VaultModel, removing: (Boolean) -> Unit): Unit {
    // Replace clears backupMessage and formLink before flipping replacingBackup, so both entering
    // and leaving replace mode start with an empty link. Remove only calls removing(true), and the
    // caller acts on it.
    ButtonRow(
        listOf(
            Btn(
                "Replace", LpIcons.refresh,
                onClick = {
                    m.backupMessage = null; m.formLink = ""; m.replacingBackup = !m.replacingBackup
                },
            ),
            Btn("Remove", LpIcons.trash, style = PillStyle.DANGER, onClick = { removing(true) }),
        )
    )
}
