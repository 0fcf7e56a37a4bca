package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem

/**
 * Compares VaultItem instances by their name in a case-insensitive manner.
 *
 * This comparator specifically handles the case-insensitive comparison of the 
 * 'name' property within VaultItem objects. It is used, for example, to sort 
 * items alphabetically regardless of case.
 */
class SharePageNameComparator<T> : Comparator<VaultItem> {
  /**
   * Compares two items based on their names in a case-insensitive manner.
   *
   * @param a The first item to compare.
   * @param b The second item to compare.
   * @return A negative integer, zero, or a positive integer as the name of [a] is 
   * less than, equal to, or greater than the name of [b].
   * @see compareValues
   */
  override fun compare(a: VaultItem, b: VaultItem): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
