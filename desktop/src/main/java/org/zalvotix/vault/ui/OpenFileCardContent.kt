/*
 * Shows the password prompt for an opened backup file, driven by the model's fileKind and
 * fileError. When fileKind is set, it shows a field bound to the caller's pwState, any error, and
 * an Open button that passes the typed text to unlockBackupFile. When fileKind is null, it shows
 * only the error, in strong style.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Card content that asks for the password of an opened backup file. */
class OpenFileCardContent(private val m: VaultModel, private val pwState: MutableState<String>) {
    @Composable operator fun invoke(column: ColumnScope) {
        CardTitle(
            LpIcons.lock,
            "Password for this file",
            m.fileKind?.let { "${it.words}. Type the password it was saved with: usually your Keyring password." } ?: "",
        )
        if (m.fileKind != null) {
            // Each edit writes into the caller's pwState, which the button's enabled check and
            // click read back.
            LpField("", pwState.value, { pwState.value = it },
                password = true, placeholder = "Password for this file")
            m.fileError?.let { Warn(it) }
            // Open stays disabled while the field is empty.
            ButtonRow(listOf(spin(
                Btn("Open", LpIcons.unlock, PillStyle.POSITIVE,
                    enabled = pwState.value.isNotEmpty(),
                    onClick = { m.unlockBackupFile(pwState.value) }),
                m, "Opening…",
            )))
        } else {
            m.fileError?.let { Warn(it, strong = true) }
        }
    }
}
