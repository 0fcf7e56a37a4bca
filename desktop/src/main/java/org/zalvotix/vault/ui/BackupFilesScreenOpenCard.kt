/*
 * Shows the card for opening a backup: a title and one primary button that hands the whole action
 * to `VaultModel.chooseBackupFile()`. The card keeps no state of its own.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import androidx.compose.foundation.layout.ColumnScope

/** Open a backup. */
@Composable
internal fun ColumnScope.BackupFilesScreenOpenCard(m: VaultModel) {
    CardTitle(LpIcons.upload, "Open a backup file", "Look inside a .lvault file, copy one thing from it, or bring it all back.")
    // This is a single-button row, and it calls the model directly rather than setting any flag.
    ButtonRow(
        listOf(
            Btn(label = "Choose a file",
                icon = LpIcons.upload,
                style = PillStyle.PRIMARY,
                onClick = { m.chooseBackupFile() })
        )
    )
}
