package org.zalvotix.vault.core

/**
 * Keeps one piece of text per main server id.
 */
interface CopyStore {
    /**
     * One text per id, so a write replaces any text already kept for it.
     */
    fun read(serverId: String): String?
    fun write(serverId: String, text: String)
    fun delete(serverId: String)
}
