package org.zalvotix.vault.core

/**
 * Counts from ChangeAll.run. Every result that is not CHANGED or WAITING counts as failed.
 */
class ChangeReport(val changed: Int, val waiting: Int, val failed: Int) {
    /** short result for the app. */
    val line: String get() = "Changed $changed, waiting $waiting, failed $failed"
}
