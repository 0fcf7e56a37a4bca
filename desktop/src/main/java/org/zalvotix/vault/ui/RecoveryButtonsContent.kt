/*
 * Lays out the body of the "keep a copy" card in a column: a title with its hint, then three
 * primary buttons, each on its own row, that hand off to the model's print, QR-image and file
 * actions, and a green note below them.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/**
 * The three buttons for keeping a copy.
 */
@Composable
internal fun ColumnScope.RecoveryButtonsContent(m: VaultModel) {
    CardTitle(
        LpIcons.download,
        "Keep a copy",
        "Do at least one, then put it somewhere safe.",
    )
    ButtonRow(
        listOf(
            Btn("Print", LpIcons.file, PillStyle.PRIMARY) { m.printRecovery() },
        ),
    )
    ButtonRow(
        listOf(
            Btn("Save as QR image", LpIcons.qr, PillStyle.PRIMARY) { m.saveRecoveryQr() },
        ),
    )
    ButtonRow(
        listOf(
            Btn("Save as file", LpIcons.download, PillStyle.PRIMARY) { m.saveRecoveryFile() },
        ),
    )
    // Drawn only while m.recoveryMessage is non-null; its text is shown as given.
    m.recoveryMessage?.let { Note(it, LpIcons.check, Lp.green) }
}
