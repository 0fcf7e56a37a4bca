package org.elberia.desktop

/** A profile's door socket: whether anything is listening on it now, and a way to re-open it. */
class DoorSocket(
    /** Whether this profile's door is listening right now. */
    val listening: () -> Boolean,
    /** Re-open this profile's door; true iff it is listening after. */
    val reopen: () -> Boolean,
)
