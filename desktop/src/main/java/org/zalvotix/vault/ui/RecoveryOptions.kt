/*
 * Offers two ways past a forgotten unlock: one row flips the shared recovering flag, and the other
 * asks the model to choose a backup file.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

@Composable
fun ColumnScope.RecoveryOptions(
    model: VaultModel,
    recoveringState: MutableState<Boolean>,
) {
        // Clears lockedError as it sets the recovering flag, so an earlier unlock failure message
        // is dropped; passOn picks the recovery code or key wording.
        Row1(
            icon = LpIcons.key,
            Lp.cyan,
            title = "Forgot your password?",
            subtitle = if (model.passOn) "Use your recovery code" else "Use your recovery key",
            first = true,
            { model.lockedError = null; recoveringState.value = true },
        )
        Row1(
            icon = LpIcons.file,
            Lp.cyan,
            title = "Open a backup file",
            subtitle = "Look inside a .lvault file",
            first = false,
            { model.chooseBackupFile() },
            trailing = {},
        )
    }
