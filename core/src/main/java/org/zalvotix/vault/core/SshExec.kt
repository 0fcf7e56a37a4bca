package org.zalvotix.vault.core

/**
 * Runs a remote command over an authenticated SSH session to the user's
 * backupsink. The connector backup puts and gets its sealed file by piping it
 * over this exec's stdin/stdout ([SshConnectorBackup]).
 */
interface SshExec {
    /**
     * Execute [command] on the sink, streaming [stdin] to it (null = no stdin),
     * and return its stdout/stderr + exit. Throws [HostKeyMismatch] if the
     * endpoint's host key isn't a known one, [BackupRefused] if the key isn't
     * authorised there, or an IOException on a transport failure
     * (unreachable / timeout).
     */
    fun run(command: String, stdin: ByteArray? = null, timeoutMs: Int = 30_000): SshResult
}
