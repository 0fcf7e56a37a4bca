package org.zalvotix.vault.core

import kotlinx.serialization.json.JsonObject

/** How to reach the vault host - one round trip per call. */
interface SyncTransport {
    /**
     * Sends one request object and blocks until the host's reply object arrives.
     */
    fun call(request: JsonObject): JsonObject
}
