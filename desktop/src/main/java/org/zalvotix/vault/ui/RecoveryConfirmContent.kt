/*
 * Lays out the confirm step: a tick bound to caller-owned state and a Done button that stays
 * disabled until the tick is on. Keeping the state in the caller lets the caller choose its
 * starting value and lifetime.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** The "I have kept it" tick and the Done button. */
@Composable
internal fun ColumnScope.RecoveryConfirmContent(
    m: VaultModel,
    keptDelegate: MutableState<Boolean>,
) {
    val kept by keptDelegate
    Toggle(
        on = kept,
        title = "I have kept it somewhere safe",
        line = "Tick this when you have",
        onClick = { keptDelegate.value = !keptDelegate.value },
    )
    ButtonRow(
        listOf(
            Btn("Done", LpIcons.check, PillStyle.POSITIVE, enabled = keptDelegate.value) {
                m.finishRecovery()
            },
        ),
    )
    // The warning is shown only when the model reports that a recovery key already exists.
    if (m.hasRecovery) {
        Note(
            "Making a new recovery key later stops this one working.",
            LpIcons.infoCircle,
        )
    }
}
