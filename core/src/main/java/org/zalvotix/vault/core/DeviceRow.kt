package org.zalvotix.vault.core

/** One line of a server's authorized_keys: a device that may reach it. */
class DeviceRow(
    val line: String,
    val comment: String,
    val fingerprint: String,
    /** The name given to it here or read from its key comment; null when it has none. */
    val name: String?,
    /** The key is this device's own. */
    val thisDevice: Boolean,
) {
    /** A key with a name, so one of the user's devices. */
    val known: Boolean get() = name != null

    /** A few characters of the fingerprint to tell keys apart by. */
    val shortId: String get() = fingerprint.removePrefix("SHA256:").take(8)
}
