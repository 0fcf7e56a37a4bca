/*
 * Sorts vault items by comparing their names in lowercase.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem

/** Alphabetical by name, ignoring case. */
class VaultItemNameComparator<T> : Comparator<VaultItem> {
    /**
     * Names that differ only in case, such as Mail and mail, compare as 0.
     */
    override fun compare(a: VaultItem, b: VaultItem): Int = (a.name.lowercase()).compareTo(b.name.lowercase())
}
