package org.zalvotix.vault.ui

/** What is standing in the way of the door, if anything. */
enum class DoorProblem {
    /**
     * Nothing blocks the door; each other value names one blocker.
     */
    NONE,

    BROKEN_PACKAGE,

    TURN_ON,
}
