package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

private class RecoveryOptions(
    private val model: VaultModel,
    private val recoveringState: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun ColumnScope.invoke() {
        // Clears any stale unlock error before switching to recovery; the caller owns
        // recoveringState.
        Row(
            icon = LpIcons.key,
            Lp.cyan,
            title = "Forgot your password?",
            subtitle = if (model.passOn) "Use your recovery code" else "Use your recovery key",
            caret = true,
            { model.lockedError = null; recoveringState.value = true },
        )
        // No caret, since this opens a file picker rather than another step.
        Row(
            icon = LpIcons.file,
            Lp.cyan,
            title = "Open a backup file",
            subtitle = "Look inside a .lvault file",
            caret = false,
            { model.chooseBackupFile() },
        )
    }
}
