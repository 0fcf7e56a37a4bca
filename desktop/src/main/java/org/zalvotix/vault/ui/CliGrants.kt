package org.zalvotix.vault.ui

/**
 * What the person allowed the command line and the SSH agent for ten minutes: saves, look-ups,
 * and each SSH key by its item id. Locking or a missing vault clears them.
 */
class CliGrants {
    private var savesUntil: Long? = null
    private var lookupsUntil: Long? = null
    private val keysUntil = HashMap<String, Long>()

    private fun now() = System.nanoTime() / 1_000_000L

    @Synchronized fun savesAllowed(): Boolean = savesUntil?.let { now() < it } == true

    @Synchronized fun grantSaves() { savesUntil = now() + TEN_MINUTES }

    @Synchronized fun lookupsAllowed(): Boolean = lookupsUntil?.let { now() < it } == true

    @Synchronized fun grantLookups() { lookupsUntil = now() + TEN_MINUTES }

    @Synchronized fun keyAllowed(id: String): Boolean = keysUntil[id]?.let { now() < it } == true

    @Synchronized fun grantKey(id: String) { keysUntil[id] = now() + TEN_MINUTES }

    @Synchronized fun clear() { savesUntil = null; lookupsUntil = null; keysUntil.clear() }

    private companion object { const val TEN_MINUTES = 10 * 60_000L }
}
