package org.zalvotix.vault.core

/**
 * the encrypted blob's transport.
 */
interface ConnectorBackup {
    /** write the sealed blob; false = not delivered. */
    fun put(sealed: String): Boolean

    /** the most recent blob, or null. */
    fun get(): String?
}
