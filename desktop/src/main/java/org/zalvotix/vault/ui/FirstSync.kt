package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem

/**
 * Правила первой синхронизации.
 */
object FirstSync {

    /** Синхронизация уже была, есть записи или сейф не открыт. */
    fun done(hasItems: Boolean, syncedAt: Long, opened: Boolean): Boolean =
        hasItems || syncedAt > 0 || !opened

    /**
     * Список, который можно показать: пустой свежий ответ не затирает непустой кэш,
     * если новой синхронизации после прошлой не было.
     */
    fun items(fresh: List<VaultItem>, known: List<VaultItem>, syncedAt: Long, lastSync: Long): List<VaultItem> =
        if (fresh.isEmpty() && known.isNotEmpty() && syncedAt <= lastSync) known else fresh
}
