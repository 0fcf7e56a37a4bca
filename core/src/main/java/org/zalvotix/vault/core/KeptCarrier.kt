package org.zalvotix.vault.core

/**
 * The way to reach the service, a single function that takes the server, the action, the payload, and
 * what it replaces.
 */
fun interface KeptCarrier {
    /**
     * Being a fun interface, any lambda with this signature can act as the carrier.
     */
    fun call(serverId: String, op: String, text: String, replaces: String): KeptAnswer
}
