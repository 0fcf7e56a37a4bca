package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.vault.core.VaultItem

/** The Copy chip on a secret row. It is shown only when the secret is not empty. */
class CopySecretContent(private val item: VaultItem, private val m: VaultModel) {
    @Composable operator fun invoke() {
        // An empty secret renders nothing at all, not a disabled chip.
        if (item.secret.isNotEmpty()) CopyChip { m.platform.copy(item.secret) }
    }
}
