package org.zalvotix.vault.core

import java.io.ByteArrayOutputStream

/**
 * The ssh-agent wire protocol, pure and framed over a byte transport, so it's
 * testable without sockets:
 *
 *  - `SSH_AGENTC_REQUEST_IDENTITIES` (11) → `SSH_AGENT_IDENTITIES_ANSWER` (12)
 *  - `SSH_AGENTC_SIGN_REQUEST`        (13) → `SSH_AGENT_SIGN_RESPONSE` (14)
 *
 * Everything else answers `SSH_AGENT_FAILURE` (5) — the safe default (lock,
 * remove, add are refused). Whether a signature may be made is decided by
 * [AgentPort.allow].
 */
class SshAgentProtocol(private val port: AgentPort) {

    companion object {
        const val FAILURE = 5
        const val REQUEST_IDENTITIES = 11
        const val IDENTITIES_ANSWER = 12
        const val SIGN_REQUEST = 13
        const val SIGN_RESPONSE = 14
        const val MAX = 256 * 1024

        /** Prefix a body with its uint32 big-endian length — the agent wire frame. */
        fun frame(body: ByteArray): ByteArray = AgentKeys.u32(body.size) + body
        /** Just `SSH_AGENT_FAILURE` (no body). */
        val failure: ByteArray get() = frame(byteArrayOf(FAILURE.toByte()))

        /**
         * The user name from a sign-request `data` blob — its session-id string
         * then its `publickey` user-name. Best-effort and sanitised (control
         * characters dropped, capped at 64 chars); "" if indeterminate.
         */
        fun userOf(data: ByteArray): String = try {
            // Any short or malformed blob throws inside the reader and yields "".
            val r = AgentKeys.Reader(data); r.str() // session id
            if (r.byte() != 50) "" // SSH_MSG_USERAUTH_REQUEST
            else String(r.str(), Charsets.UTF_8).filter { it.code >= 32 }.take(64)
        } catch (_: Exception) { "" }
    }

    /** Handle one framed agent message body → one framed reply. */
    fun handle(msg: ByteArray, who: String): ByteArray {
        // An empty body has no type byte to dispatch on.
        if (msg.isEmpty()) return failure
        return try {
            // The type byte is read unsigned, so values above 127 stay positive and fall through
            // to failure.
            when (msg[0].toInt() and 0xff) {
                REQUEST_IDENTITIES -> {
                    val ids = port.keys()
                    val out = ByteArrayOutputStream()
                    out.write(IDENTITIES_ANSWER)
                    // Count as uint32, then per identity the key blob and the UTF-8 name, each as
                    // an ssh string.
                    out.write(AgentKeys.u32(ids.size))
                    for (id in ids) {
                        out.write(AgentKeys.sshString(id.key.blob))
                        out.write(AgentKeys.sshString(id.name.toByteArray(Charsets.UTF_8)))
                    }
                    frame(out.toByteArray())
                }
                SIGN_REQUEST -> {
                    // Offset 1 skips the type byte already dispatched on.
                    val r = AgentKeys.Reader(msg, 1)
                    val blob = r.str(); val data = r.str()
                    // Only an exact blob match against the advertised keys goes on to `allow`; any
                    // other key fails without asking.
                    val key = port.keys().firstOrNull { it.key.blob.contentEquals(blob) }
                        ?: return failure // not a key we advertised
                    // An unparsable `data` gives `userOf` "", so `allow` is then asked with an
                    // empty user.
                    if (!port.allow(key, userOf(data), who)) return failure // not allowed
                    frame(byteArrayOf(SIGN_RESPONSE.toByte())
                        + AgentKeys.sshString(AgentKeys.sign(key.key.seed, data)))
                }
                else -> failure // lock / add / remove / extension → refuse
            }
        } catch (_: Exception) { failure } // malformed request never crashes us
    }
}
