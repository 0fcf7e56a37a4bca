package org.zalvotix.vault.ui

/** Outcome of [BrowserPort.save] and [BrowserPort.addSite]. */
sealed class BrowserSave {
    /**
     * Only Done carries text to show; Busy and Locked are bare outcomes.
     */
    class Done(val message: String) : BrowserSave()
    object Busy : BrowserSave()
    object Locked : BrowserSave()
}
