package org.zalvotix.vault.ui

import kotlin.comparisons.compareValues

/** Orders auto-lock values by [AutoLock.order] rather than by their raw value. */
class AutoLockComparator : Comparator<Int> {
    /**
     * Two values with the same order compare as equal, whatever their raw Int.
     */
    override fun compare(a: Int, b: Int): Int =
        compareValues(AutoLock.order(a), AutoLock.order(b))
}
