package org.zalvotix.vault.core

import java.io.File
import java.io.IOException
import java.security.PublicKey
import java.util.Base64
import java.util.concurrent.TimeUnit

import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.UserAuthException

/**
 * [SshExec] over sshj: one connection and one session per call, running
 * `startSession().exec(cmd)`, authenticated with the key from [BackupLogin]
 * loaded through a short-lived temp file.
 */
class SshjExec(
    private val login: BackupLogin,
    private val connectMs: Int = 8000,
) : SshExec {
    init {
        // Providers are installed before any SSHClient is created.
        SshProviders.ensure()
    }

    /** Base64 of the key's SSH wire blob, as found in a host-key line's second field. */
    private fun blob(key: PublicKey): String =
        Base64.getEncoder().encodeToString(
            Buffer.PlainBuffer().putPublicKey(key).compactData,
        )

    override fun run(command: String, stdin: ByteArray?, timeoutMs: Int): SshResult {
        val c = SSHClient()
        var mismatch = false
        val result = try {
            try {
                // Accept only a host key whose blob matches an entry in the held
                // host-key lines; anything else, including no key at all, is
                // recorded as a mismatch (→ HostKeyMismatch).
                c.addHostKeyVerifier(object : HostKeyVerifier {
                    override fun verify(hostname: String, port: Int, key: PublicKey?): Boolean {
                        val ok = key != null && login.hostKeys.any { line ->
                            val f = line.trim().split(' ')
                            // Only the second field is compared; the blob itself encodes the key
                            // type.
                            f.getOrNull(1) == blob(key)
                        }
                        // Read in the catch below: once verification fails, the resulting
                        // exception is reported as HostKeyMismatch whatever its type.
                        if (!ok) mismatch = true
                        return ok
                    }

                    // The first field of each held line, the key type, is offered for host-key
                    // algorithm selection.
                    override fun findExistingAlgorithms(hostname: String, port: Int): MutableList<String> =
                        login.hostKeys.mapNotNull {
                            it.trim().split(' ').firstOrNull()
                        }.toMutableList()
                })
                c.connectTimeout = connectMs
                c.timeout = timeoutMs
                c.connect(login.address, login.port)
                // The private key is loaded from a temp file readable only by
                // its owner, deleted right after authentication.
                val tmp = File.createTempFile("lvk", ".pem")
                try {
                    // Permissions are narrowed to the owner before the key is written, so its
                    // contents never sit in a file readable by others.
                    tmp.setReadable(false, false)
                    tmp.setReadable(true, true)
                    tmp.writeText(login.privateKey)
                    c.authPublickey(login.user, c.loadKeys(tmp.path))
                } finally {
                    // Runs even when loading or authentication throws.
                    tmp.delete()
                }
                c.startSession().use { s ->
                    val cmd = s.exec(command)
                    // Closing stdin sends EOF; without it a remote `cat` would wait for more
                    // input.
                    if (stdin != null) {
                        cmd.outputStream.use { it.write(stdin) }
                    } else {
                        cmd.outputStream.close()
                    }
                    val out = cmd.inputStream.readBytes()
                    val err = cmd.errorStream.readBytes().toString(Charsets.UTF_8)
                    // Waits at most `timeoutMs`; an exit status still unknown then is reported as
                    // 255.
                    cmd.join(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                    // stderr is capped at 300 characters.
                    SshResult(cmd.exitStatus ?: 255, out, err.take(300))
                }
            } catch (e: Exception) {
                when {
                    // Checked first because the exception that follows a rejected host key does
                    // not identify the cause by its type.
                    mismatch -> throw HostKeyMismatch()
                    e is UserAuthException -> throw BackupRefused()
                    // Callers only ever see IOException, HostKeyMismatch or BackupRefused.
                    e is IOException -> throw e
                    else -> throw IOException(e.message ?: "ssh failed", e)
                }
            }
        } catch (e: Throwable) {
            // Errors from disconnecting are swallowed so the original exception is the one thrown.
            try {
                c.disconnect()
            } catch (_: Exception) {
            }
            throw e
        }
        c.disconnect()
        return result
    }
}
