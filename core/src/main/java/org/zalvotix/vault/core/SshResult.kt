/*
 * Carries one remote command's exit code, raw stdout bytes and stderr text.
 */
package org.zalvotix.vault.core

class SshResult(val exit: Int, val out: ByteArray, val err: String) {
    /**
     * Decodes stdout as UTF-8 again on every access, never cached.
     */
    val text get() = String(out, Charsets.UTF_8)
}
