package org.zalvotix.vault.core

import java.io.File
import java.nio.file.Files
import java.util.Base64
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.SSHClient
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AgentTest {
    private val key = AgentKeys.parse(AgentKeys.generate("deploy").pem)
    private var allowed = true
    private val agent = SshAgentProtocol(object : AgentPort {
        override fun keys() = listOf(AgentKey("i1", "Deploy key", key))
        override fun allow(key: AgentKey, user: String, who: String) = allowed && user == "git"
    })

    private fun reply(body: ByteArray): AgentKeys.Reader {
        val r = AgentKeys.Reader(agent.handle(body, "ssh"))
        r.u32()
        return r
    }

    @Test
    fun identitiesAndSign() {
        val ids = reply(byteArrayOf(11))
        assertEquals(12, ids.byte())
        assertEquals(1, ids.u32())
        assertArrayEquals(key.blob, ids.str())
        assertEquals("Deploy key", String(ids.str()))

        val data = AgentKeys.sshString(ByteArray(32) { 7 }) + byteArrayOf(50) + AgentKeys.sshString("git".toByteArray())
        val req = byteArrayOf(13) + AgentKeys.sshString(key.blob) + AgentKeys.sshString(data) + AgentKeys.u32(0)
        val signed = reply(req)
        assertEquals(14, signed.byte())
        val sig = AgentKeys.Reader(signed.str())
        assertEquals("ssh-ed25519", String(sig.str()))
        val pub = AgentKeys.Reader(key.blob).run { str(); str() }
        val v = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(pub, 0)); update(data, 0, data.size) }
        assertTrue(v.verifySignature(sig.str()))

        allowed = false
        assertEquals(5, reply(req).byte())
        assertEquals(5, reply(byteArrayOf(13) + AgentKeys.sshString(ByteArray(51)) + AgentKeys.sshString(data)).byte())
        assertEquals(5, reply(byteArrayOf(17)).byte())
    }

    @Test
    fun keyFilesReadBySshjAndRefused() {
        val dk = DeviceKeys.generateLabelled { fp -> "elberia-laptop-" + fp.takeLast(4) }
        val f = File(Files.createTempDirectory("dk").toFile(), "id").apply { writeText(dk.privatePem) }
        SshProviders.ensure()
        val kp = SSHClient().loadKeys(f.path)
        val blob = Buffer.PlainBuffer().putPublicKey(kp.public).compactData
        assertEquals(dk.publicLine.split(' ')[1], Base64.getEncoder().encodeToString(blob))
        assertTrue(dk.publicLine.split(' ')[2].startsWith("elberia-laptop-"))
        assertEquals(OpenSshKey.comment(dk.privatePem), dk.publicLine.split(' ')[2])

        val locked = "-----BEGIN OPENSSH PRIVATE KEY-----\n" + Base64.getEncoder().encodeToString(
            "openssh-key-v1\u0000".toByteArray() + AgentKeys.sshString("aes256-ctr".toByteArray())) + "\n-----END OPENSSH PRIVATE KEY-----"
        assertTrue(assertThrows(AgentKeys.Refused::class.java) { AgentKeys.parse(locked) }.message!!.contains("passphrase"))
        assertThrows(AgentKeys.Refused::class.java) { AgentKeys.parse("ssh-ed25519 AAAA") }
    }
}
