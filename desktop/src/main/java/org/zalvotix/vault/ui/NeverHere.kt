package org.zalvotix.vault.ui

/** Hosts kept on the "never here" list. */
interface NeverHere {
    fun has(host: String): Boolean
    fun add(host: String)
    fun all(): List<String>
    fun remove(host: String)
}
