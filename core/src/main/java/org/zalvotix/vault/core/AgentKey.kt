package org.zalvotix.vault.core

/** A key the agent offers: the vault item's [id] and [name], and the key itself. */
class AgentKey(val id: String, val name: String, val key: AgentKeys.Key)
