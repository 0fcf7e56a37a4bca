package org.zalvotix.vault.ui

/**
 * What `BrowserDoorUi` needs.
 */
interface BrowserDoorSettings {
    /** What stops the browser being filled in; [DoorProblem.NONE] when all is well. */
    val problem: DoorProblem
    fun recheck()
}
