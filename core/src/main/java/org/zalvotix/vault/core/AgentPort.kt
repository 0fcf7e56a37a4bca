package org.zalvotix.vault.core

/** What the ssh agent asks of the vault: the keys to offer, and whether [who] may sign as [user] with one. */
interface AgentPort {
    fun keys(): List<AgentKey>
    fun allow(key: AgentKey, user: String, who: String): Boolean
}
