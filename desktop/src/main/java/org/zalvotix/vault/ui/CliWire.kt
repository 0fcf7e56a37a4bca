package org.zalvotix.vault.ui

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The CLI wire protocol: its version, the operations, the reply error
 * codes, the size limits, and the structured error reply.
 */
object CliWire {

    /** Protocol version both ends speak. */
    const val V = 1

    // ── Operations ──
    const val OP_NEW = "new"
    /**
     * An op added here must also go into OPS, or the wire will not recognize it.
     */
    const val OP_IMPORT = "import"
    const val OP_SSH_NEW = "sshnew"
    const val OP_SSH_IMPORT = "sshimport"
    const val OP_FILE = "file"
    const val OP_INFO = "info"

    /** Every op the wire recognizes. */
    val OPS: Set<String> = setOf(
        OP_NEW, OP_IMPORT, OP_SSH_NEW, OP_SSH_IMPORT, OP_FILE, OP_INFO,
    )

    // ── Reply error codes ──
    const val E_LOCKED = "locked"
    const val E_NO_VAULT = "no-vault"
    const val E_DENIED = "denied"
    const val E_EXISTS = "exists"
    const val E_NO_TARGET = "no-target"
    const val E_NO_SUCH_VAULT = "no-such-vault"
    const val E_BAD = "bad-request"
    const val E_REFUSED = "refused"
    const val E_NOT_FOUND = "not-found"

    // ── Limits ──

    /** Biggest single request line. */
    const val MAX_LINE = 65536

    /** A generated password's allowed length range and default. */
    const val MIN_LENGTH = 12
    const val DEFAULT_LENGTH = 24
    const val MAX_LENGTH = 128

    /** Biggest saved key/password body. */
    const val MAX_SECRET = 4096

    /** Biggest note carried alongside a stored file. */
    const val MAX_FILE_NOTE = 7000

    /** A structured error reply, one line, no trailing newline. */
    fun error(code: String, message: String): String = buildJsonObject {
        // Keys go out in this order, and toString() gives compact JSON with the message escaped,
        // so the reply stays on one line even if the message holds a newline.
        put("ok", false)
        put("error", code)
        put("message", message)
    }.toString()
}
