/*
 * Shows a progress card that names the target server and a loading line, followed by a warning
 * whenever model.lockedError holds a message.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

/**
 * Shown while the new vault is made and saved to the server.
 */
internal class AddServerProgress(private val model: VaultModel) {
    @Composable
    fun ColumnScope.Content() {
        CardTitle(
            LpIcons.server,
            "Making your vault…",
            subtitle = "On ${(model.formName.takeIf { it.isNotBlank() }
                ?: VaultModel.hostOf(model.formAddress))}, with a strong password ElbeRia keeps for you.",
        )

        LoadingLine("Sealing it and saving it to the server", true)

        model.lockedError?.let { Warn(it) }
    }
}
