package org.zalvotix.vault.ui

/** Suspending wrapper that reads the browser state from the model. */
class AutofillAskBrowserState(private val model: VaultModel) {
    /**
     * Suspends, so call it from a coroutine; the result is the model's.
     */
    suspend operator fun invoke(): AutofillPrompt.ThirdParty? = model.browserState()
}
