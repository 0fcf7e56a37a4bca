package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem

/** Sorts items by id, ascending. */
private class ServerItemsIdOrder : Comparator<VaultItem> {
    /**
     * String.compareTo makes this case-sensitive and character-by-character, so "B" precedes "a"
     * and "10" precedes "9".
     */
    override fun compare(a: VaultItem, b: VaultItem) = a.id.compareTo(b.id)
}
