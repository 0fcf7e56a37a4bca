/*
 * Lays out the actions that follow a recovery key. The first row pairs Share on phones or Print
 * elsewhere with Save. An optional green note shows the model's recoveryMessage, and a final
 * button calls finishRecovery.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

internal class AutoRecoveryButtons(private val phone: Boolean, private val model: VaultModel) {
    @Composable
    operator fun ColumnScope.invoke() {
        val share = if (phone) Btn("Share", LpIcons.upload, PillStyle.PRIMARY) { model.shareRecovery() } else Btn("Print", LpIcons.file, PillStyle.PRIMARY) { model.printRecovery() }
        ButtonRow(
            listOf(
                share,
                Btn("Save", LpIcons.download, PillStyle.PRIMARY) { model.saveRecoveryFile() },
            ),
        )
        // The note appears only while recoveryMessage is non-null, and nothing takes its place
        // when it is null.
        model.recoveryMessage?.let { Note(it, LpIcons.check, Lp.green, false) }
        ButtonRow(listOf(Btn("I've saved it", LpIcons.check, PillStyle.POSITIVE) { model.finishRecovery() }))
    }
}
