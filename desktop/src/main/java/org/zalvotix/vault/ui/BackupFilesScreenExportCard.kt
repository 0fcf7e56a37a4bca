/*
 * Shows the export card as a title, a strong warning and a single warning-styled button. The
 * button does not export anything itself; it only sets the shared `warn` flag to true, and whoever
 * holds that state decides what happens next.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Export for other software. */
@Composable
internal fun ColumnScope.BackupFilesScreenExportCard(warn: MutableState<Boolean>) {
    CardTitle(LpIcons.alert, "Export for another password manager", "A file other password managers can read (Bitwarden format).")
    Warn("This file is not locked. Anyone who finds it can read every password in it.", strong = true)
    // The only effect of clicking is `warn.value = true`, so clicking again while it is already
    // true changes nothing.
    ButtonRow(
        listOf(
            Btn(
                label = "Export…",
                icon = LpIcons.download,
                style = PillStyle.WARN,
                onClick = { warn.value = true }
            )
        )
    )
}
