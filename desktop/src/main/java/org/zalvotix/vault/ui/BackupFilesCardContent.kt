/*
 * Renders a card with a title and one button whose click calls saveSheet on the shared model, so
 * printing or saving the sheet is left to that model.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

/** Card content for the printable server passwords sheet. */
class BackupFilesCardContent(private val m: VaultModel) {
    @Composable operator fun invoke(column: ColumnScope) {
        CardTitle(
            LpIcons.file,
            "Server passwords sheet",
            "Each server and its password on one page, for paper.",
        )
        // The row holds a single button and takes no enabled flag, so it is always clickable.
        ButtonRow(listOf(
            Btn("Print or save the sheet", LpIcons.download) { m.saveSheet() },
        ))
    }
}
