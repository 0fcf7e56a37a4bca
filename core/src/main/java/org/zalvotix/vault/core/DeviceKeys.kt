package org.zalvotix.vault.core

/** Makes this device's SSH login key (Ed25519). */
object DeviceKeys {
    fun generate(comment: String): DeviceKey = of(AgentKeys.generate(comment))

    /** The comment is made from the new key's fingerprint by [label]. */
    fun generateLabelled(label: (String) -> String): DeviceKey {
        val k = AgentKeys.generate("")
        return of(AgentKeys.Key(k.seed, label(AgentKeys.fingerprint(k.blob))))
    }

    private fun of(k: AgentKeys.Key) = DeviceKey(k.pem, "${k.publicLine} ${k.comment}".trim())
}
