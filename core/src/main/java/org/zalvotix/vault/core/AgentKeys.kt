package org.zalvotix.vault.core

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Ed25519 keys in OpenSSH's formats, and the ssh-agent wire pieces. */
object AgentKeys {
    private const val TYPE = "ssh-ed25519"
    private const val MAGIC = "openssh-key-v1\u0000"

    /** A key that can't be used, with the reason for the user. */
    class Refused(message: String) : Exception(message)

    /** An Ed25519 key: its 32-byte [seed] and the public [blob] in SSH wire form. */
    class Key(val seed: ByteArray, val comment: String = "") {
        private val pub = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
        val blob: ByteArray = sshString(TYPE.toByteArray()) + sshString(pub)
        /** "ssh-ed25519 <base64>", without the comment. */
        val publicLine: String get() = "$TYPE " + Base64.getEncoder().encodeToString(blob)

        /** The unencrypted OpenSSH private key file. */
        val pem: String get() {
            val check = SecureRandom().nextInt()
            val p = ByteArrayOutputStream()
            p.write(u32(check)); p.write(u32(check))
            p.write(sshString(TYPE.toByteArray())); p.write(sshString(pub)); p.write(sshString(seed + pub))
            p.write(sshString(comment.toByteArray(Charsets.UTF_8)))
            var pad = 1
            while (p.size() % 8 != 0) p.write(pad++)
            val none = sshString("none".toByteArray())
            val body = MAGIC.toByteArray() + none + none + sshString(ByteArray(0)) + u32(1) + sshString(blob) + sshString(p.toByteArray())
            return "-----BEGIN OPENSSH PRIVATE KEY-----\n" +
                Base64.getEncoder().encodeToString(body).chunked(70).joinToString("\n") +
                "\n-----END OPENSSH PRIVATE KEY-----\n"
        }
    }

    fun u32(n: Int): ByteArray = byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())

    fun sshString(b: ByteArray): ByteArray = u32(b.size) + b

    /** Reads SSH wire fields from [b], starting at [off]; a short or bad field throws. */
    class Reader(private val b: ByteArray, private var off: Int = 0) {
        fun byte(): Int { require(off < b.size); return b[off++].toInt() and 0xff }
        fun u32(): Int = (byte() shl 24) or (byte() shl 16) or (byte() shl 8) or byte()
        fun str(): ByteArray {
            val n = u32(); require(n >= 0 && n <= b.size - off)
            return b.copyOfRange(off, off + n).also { off += n }
        }
    }

    fun generate(comment: String): Key = Key(Ed25519PrivateKeyParameters(SecureRandom()).encoded, comment)

    /** Reads an OpenSSH private key file; only unencrypted Ed25519 keys are taken. */
    fun parse(text: String): Key {
        val t = text.trim()
        if (!t.startsWith("-----BEGIN OPENSSH PRIVATE KEY-----"))
            throw Refused("That isn't an OpenSSH private key (it should begin with -----BEGIN OPENSSH PRIVATE KEY-----).")
        val d = try {
            Base64.getMimeDecoder().decode(t.lines().filter { !it.startsWith("-----") }.joinToString(""))
        } catch (_: IllegalArgumentException) { throw Refused("The key file is damaged.") }
        try {
            require(d.size > MAGIC.length && d.copyOfRange(0, MAGIC.length).contentEquals(MAGIC.toByteArray()))
            val r = Reader(d, MAGIC.length)
            if (String(r.str()) != "none") throw Refused("The key has a passphrase. Remove it (ssh-keygen -p) and try again.")
            r.str(); r.str()
            if (r.u32() != 1) throw Refused("The file holds more than one key.")
            r.str()
            val p = Reader(r.str())
            require(p.u32() == p.u32())
            val type = String(p.str())
            if (type != TYPE) throw Refused("Only Ed25519 keys can be used, and this one is $type.")
            val pub = p.str(); val both = p.str()
            require(pub.size == 32 && both.size == 64 && both.copyOfRange(32, 64).contentEquals(pub))
            val key = Key(both.copyOf(32), String(p.str(), Charsets.UTF_8))
            require(key.blob.contentEquals(sshString(TYPE.toByteArray()) + sshString(pub)))
            return key
        } catch (e: Refused) { throw e } catch (_: Exception) { throw Refused("The key file is damaged.") }
    }

    /** An "ssh-ed25519" signature blob over [data]. */
    fun sign(seed: ByteArray, data: ByteArray): ByteArray {
        val s = Ed25519Signer(); s.init(true, Ed25519PrivateKeyParameters(seed, 0)); s.update(data, 0, data.size)
        return sshString(TYPE.toByteArray()) + sshString(s.generateSignature())
    }

    /** OpenSSH's SHA256:<unpadded base64> of a public key blob. */
    fun fingerprint(blob: ByteArray): String =
        "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(blob))
}
