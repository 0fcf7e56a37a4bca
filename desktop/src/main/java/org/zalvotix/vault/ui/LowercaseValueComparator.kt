/*
 * Sorts map entries by their String values, ignoring case; any other argument fails at the cast.
 */
package org.zalvotix.vault.ui

class LowercaseValueComparator<T> : java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val valueA = (a as Map.Entry<*, *>).value as String
        val valueB = (b as Map.Entry<*, *>).value as String
        val lowerA = valueA.lowercase()
        val lowerB = valueB.lowercase()
        return lowerA.compareTo(lowerB)
    }
}
