package org.zalvotix.vault.core

/**
 * A device's key pair: [privatePem] is the private key, [publicLine] the
 * public key. Kept together because they only make sense as a pair.
 */
class DeviceKey(
    val privatePem: String,
    val publicLine: String,
)
