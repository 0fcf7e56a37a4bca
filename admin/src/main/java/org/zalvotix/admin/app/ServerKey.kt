package org.zalvotix.admin.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A server's login key as a vault item keeps it: the private key (PEM), its public line and fingerprint, as JSON. */
@Serializable
class ServerKey(val privateKey: String, val publicKey: String, val keyFingerprint: String) {
    fun encode(): String = Json.encodeToString(serializer(), this)
}
