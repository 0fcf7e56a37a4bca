/*
 * Collects a server's SSH host keys by connecting with a verifier that accepts every offered key
 * and records it as a "type base64" line, then disconnects. Any failure while connecting is
 * swallowed, so the caller gets whatever was recorded, which may be an empty list. fingerprint
 * turns such a line into the SHA256: form by hashing the decoded key blob.
 */
package org.zalvotix.vault.core

import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64

import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.transport.verification.HostKeyVerifier

object HostKeyScan {
    fun scan(host: String, port: Int, timeoutMs: Int = 8000): List<String> {
        SshProviders.ensure()
        val keys = mutableListOf<String>()
        val ssh = SSHClient()
        try {
            ssh.addHostKeyVerifier(object : HostKeyVerifier {
                override fun verify(hostname: String, port: Int, key: PublicKey?): Boolean {
                    if (key != null) {
                        keys.add("${KeyType.fromKey(key)} " +
                                Base64.getEncoder().encodeToString(
                                    Buffer.PlainBuffer().putPublicKey(key).compactData))
                    }
                    // Accepting the key lets the handshake go on, while refusing it would end the
                    // connection early.
                    return true
                }
                override fun findExistingAlgorithms(hostname: String, port: Int): MutableList<String> =
                    mutableListOf()
            })
            ssh.connectTimeout = timeoutMs
            ssh.connect(host, port)
        } catch (_: Exception) {
        } finally {
            try {
                ssh.disconnect()
            } catch (_: Exception) {
            }
        }
        return keys
    }

    fun fingerprint(line: String): String {
        // The line needs a second space-separated field holding valid Base64, or this throws.
        val blob = Base64.getDecoder().decode(line.trim().split(' ')[1])
        val sum = MessageDigest.getInstance("SHA-256").digest(blob)
        return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(sum)
    }
}
