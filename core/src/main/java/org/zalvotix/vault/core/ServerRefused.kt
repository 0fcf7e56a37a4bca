package org.zalvotix.vault.core

/**
 * A refusal from the server itself: code is the HTTP code, message is the reply text.
 */
class ServerRefused(val code: Int, msg: String) : Exception(msg) {
    /** The server holds the vault read-only: a 403 reply with "readOnly":true. */
    val readOnly: Boolean get() = code == 403 && (message ?: "").replace(" ", "").contains("\"readOnly\":true")
}
