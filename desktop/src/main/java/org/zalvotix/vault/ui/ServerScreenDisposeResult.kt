package org.zalvotix.vault.ui

import androidx.compose.runtime.DisposableEffectResult

/** Ends select mode for the vault when the vault screen is disposed. */
internal class ServerScreenDisposeResult(
    private val model: VaultModel,
    private val view: ServerView,
) : DisposableEffectResult {
    /**
     * Runs when the screen leaves composition, so select mode never outlives it.
     */
    override fun dispose() {
        model.endSelect(view)
    }
}
