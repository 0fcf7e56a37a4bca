package org.zalvotix.vault.ui

/** Suspending wrapper that lists the installed browsers from the autofill switch. */
class AutofillRowInstalled(private val sw: AutofillSwitch) {
    /**
     * Suspends, so call it from a coroutine; the list is the switch's.
     */
    suspend operator fun invoke(): List<AutofillPrompt.Installed> = sw.browsers()
}
