package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable

/** The Copy chip for one password. */
class CopyPasswordContent(private val m: VaultModel, private val p: String) {
    @Composable operator fun invoke() {
        // The password is fixed when this content is built.
        CopyChip { m.platform.copy(p) }
    }
}
