package org.zalvotix.vault.core

/** Public half of a machine identity. */
class MachinePublic(val signPub: ByteArray, val boxPub: ByteArray) {
    /** Fingerprint of both public keys. */
    val fingerprint: String get() = MachineKeys.fingerprint(signPub, boxPub)
}
