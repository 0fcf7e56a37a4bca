package org.zalvotix.vault.core

import java.io.File

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * What an Elberia machine keeps between uses: its identity with the server.
 *
 * - [id] identifies the machine.
 * - [server] is the server's address.
 * - [pin] is optional; if it is missing, it is not written to the JSON.
 * - [keys] are the client's two keys (sign and box).
 */
class MachineState(
    val id: String,
    val server: String,
    val pin: String?,
    val name: String,
    val keys: MachineKeys,
) {
    /**
     * Prints only the name, so logging a state never shows the id, the pin or the private keys.
     */
    override fun toString(): String = "MachineState($name)"

    fun toJson(): String = buildJsonObject {
        put("v", 1)
        put("id", id)
        put("server", server)
        // A null pin is left out entirely, and parse reads an absent pin back as null.
        if (pin != null) put("pin", pin)
        put("name", name)
        put("sign", BwCrypto.b64(keys.sign.encoded))
        put("box", BwCrypto.b64(keys.box.encoded))
    }.toString()

    /** The result of opening the sealed file. */
    class Opened(val state: MachineState?, val wrong: Boolean, val damaged: Boolean)

    companion object {
        /** The name of the sealed file. */
        const val SEALED = "machine.sealed"
        const val SEAL_TAG = "LVMS1"

        fun parse(t: String): MachineState? = try {
            val o = Json.parseToJsonElement(t).jsonObject
            // id, server, sign and box are required: a missing one throws on !! and parse returns
            // null.
            val id = o["id"]!!.jsonPrimitive.content
            val server = o["server"]!!.jsonPrimitive.content
            // pin and name may be missing: pin stays null, name stays empty
            val pin = o["pin"]?.jsonPrimitive?.contentOrNull
            val name = o["name"]?.jsonPrimitive?.contentOrNull ?: ""
            // Both keys are rebuilt from the base64 of their encoded private bytes, read from
            // offset 0.
            val keys = MachineKeys(
                sign = Ed25519PrivateKeyParameters(BwCrypto.unb64(o["sign"]!!.jsonPrimitive.content), 0),
                box = X25519PrivateKeyParameters(BwCrypto.unb64(o["box"]!!.jsonPrimitive.content), 0),
            )
            MachineState(id, server, pin, name, keys)
        } catch (e: Exception) { null } // any invalid or incomplete JSON gives null

        /**
         * Where it lives. With XDG_CONFIG_HOME set (and not empty), that one wins;
         * otherwise ~/.config. Inside it, elberia/machine.
         */
        fun dir(home: File = File(System.getProperty("user.home"))): File {
            // With XDG_CONFIG_HOME=/tmp/c the result is /tmp/c/elberia/machine; a blank value
            // counts as unset.
            val base = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }?.let(::File)
                ?: File(home, ".config")
            return File(base, "elberia/machine")
        }

        /** Reads the plain machine.json, if it exists. */
        fun load(dir: File = dir()): MachineState? {
            val f = File(dir, "machine.json")
            // A missing file and unparseable content both give null.
            return if (f.isFile) parse(f.readText()) else null
        }

        fun save(s: MachineState, dir: File = dir()) {
            PrivateFiles.mkdirs(dir)
            PrivateFiles.atomic(File(dir, "machine.json"), s.toJson())
        }

        /** Deletes BOTH formats. */
        fun forget(dir: File = dir()) {
            // Deletion results are ignored, so a missing file in either format is not an error.
            File(dir, "machine.json").delete()
            File(dir, SEALED).delete()
        }

        fun isSealed(dir: File = dir()): Boolean = File(dir, SEALED).isFile
        fun hasPlain(dir: File = dir()): Boolean = File(dir, "machine.json").isFile

        /** Seals the machine's JSON with the password. */
        fun saveSealed(s: MachineState, password: String, dir: File = dir()) {
            PrivateFiles.mkdirs(dir)
            PrivateFiles.atomic(File(dir, SEALED),
                Sealed.seal(SEAL_TAG, s.toJson().toByteArray(), password))
        }

        /**
         * Opens the sealed file. The caller decides what to do with the result.
         */
        fun openSealed(password: String, dir: File = dir()): Opened {
            // Any read failure, including a missing file, reports damaged rather than wrong.
            val armor = try { File(dir, SEALED).readText() } catch (e: Throwable) {
                return Opened(null, false, damaged = true) // the file could not even be read
            }
            val o = Sealed.open(SEAL_TAG, armor, password)
            val s = o.plain?.let { parse(String(it)) }
            // wrong = didn't open and isn't damaged (bad password). damaged = damaged, or it opened
            // but the JSON makes no sense.
            return Opened(s, wrong = o.plain == null && !o.damaged, damaged = o.damaged || (o.plain != null && s == null))
        }

        /**
         * Overwrites the plain machine.json with zeros, then deletes it.
         */
        fun dropPlain(dir: File = dir()) {
            val f = File(dir, "machine.json")
            if (!f.isFile) return
            try {
                java.io.RandomAccessFile(f, "rw").use { r ->
                    r.write(ByteArray(r.length().toInt())) // zeros are left where the identity was
                    r.fd.sync()                            // forces the zeros to disk
                }
            } catch (e: Throwable) {}
            // Runs even when zeroing failed, so the plain file is always removed if it existed.
            f.delete()
        }
    }
}
