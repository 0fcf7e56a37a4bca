package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem

/**
 * Rules for the first sync.
 */
object FirstSync {

    /** A sync has already happened, there are entries, or the vault is not open. */
    fun done(hasItems: Boolean, syncedAt: Long, opened: Boolean): Boolean =
        hasItems || syncedAt > 0 || !opened

    /**
     * The list to show: an empty fresh answer does not overwrite a non-empty cache
     * when there has been no new sync since the last one.
     */
    fun items(fresh: List<VaultItem>, known: List<VaultItem>, syncedAt: Long, lastSync: Long): List<VaultItem> =
        if (fresh.isEmpty() && known.isNotEmpty() && syncedAt <= lastSync) known else fresh
}
