/*
 * Holds copy texts in a map by server id: a later write replaces, and reading a missing id gives
 * null.
 */
package org.zalvotix.vault.core

/** CopyStore in memory, by server id. */
class MemoryCopyStore : CopyStore {
    val files = HashMap<String, String>()
    override fun read(serverId: String) = files[serverId]
    override fun write(serverId: String, text: String) { files[serverId] = text }
    override fun delete(serverId: String) { files.remove(serverId) }
}
