package org.zalvotix.vault.core

/**
 * The line under a mirror. [fetchedAt] is the time of the health read that
 * was judged, or 0 when there was none.
 */
class CopyLine(
    val health: CopyHealth,
    val tone: CopyTone,
    val fetchedAt: Long = 0,
)
