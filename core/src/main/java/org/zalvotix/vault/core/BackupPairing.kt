/*
 * Turns a pairing link into a BackupLogin. parseLink checks the link text and splits it into a
 * BackupLink. redeem then sends the link's code with fresh device keys to the origin's redeem
 * endpoint and builds the login from the reply. redeem returns a pair with one side set: the login
 * on success, or a message for the user on failure. The private key from DeviceKeys goes only into
 * the returned login, and the request carries just its public line.
 */
package org.zalvotix.vault.core

import java.io.IOException
import java.net.URLDecoder

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/** Redeeming a pairing link into a backup login. */
object BackupPairing {
    fun parseLink(text: String): BackupLink? {
        val t = text.trim()
        if (!t.startsWith("zalvotix://backup?")) return null
        // Pairs without '=' are dropped, and a repeated key keeps its last value. A bad percent
        // escape throws IllegalArgumentException and rejects the whole link.
        val q = try { t.substringAfter('?').split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") } }
            catch (_: IllegalArgumentException) { return null }
        // Only letters and digits are kept, then uppercased, so "bs-1234-5678-ab" becomes
        // "BS12345678AB".
        val code = (q["c"] ?: return null).filter { it.isLetterOrDigit() }.uppercase()
        val p = q["p"] ?: return null
        // "p" holds the origin and the fingerprint, split at the first '~'. With no '~' the
        // fingerprint is empty and fails the check below.
        val origin = p.substringBefore('~'); val sha = p.substringAfter('~', "").replace(":", "").lowercase()
        // The fingerprint must be 64 hex digits after colons are removed, and the code must be
        // "BS" plus ten uppercase letters or digits.
        if (!origin.startsWith("https://") || !sha.matches(Regex("[0-9a-f]{64}")) || !code.matches(Regex("BS[0-9A-Z]{10}"))) return null
        // A missing "n" gives an empty name, which redeem replaces with a default.
        return BackupLink(origin, code, sha, q["n"] ?: "")
    }

    /** Redeem the code: fresh key + fresh tunnel keys, POST to LibreBackup. */
    fun redeem(
        http: Http, link: BackupLink, deviceName: String,
        sourceAddress: String?, platform: String = "linux",
        label: ((String) -> String)? = null,
    ): Pair<BackupLogin?, String?> {
        val deviceId = BwCrypto.b64(BwCrypto.random(9)).replace('+', '-').replace('/', '_')
        // The default label uses the device name cut to 16 letters or digits, so "My Laptop!"
        // becomes "elberia-mylaptop-" plus the id's first four characters.
        val keys = if (label != null) DeviceKeys.generateLabelled(label)
                   else DeviceKeys.generate("elberia-${deviceName.lowercase().filter { it.isLetterOrDigit() }.take(16).ifEmpty { "device" }}-${deviceId.take(4)}")
        // Only the public half of a new X25519 pair is sent, and the private half is dropped
        // inside throwawayX25519.
        val wg = BwCrypto.b64(throwawayX25519())
        val body = buildJsonObject {
            put("code", link.code); put("deviceId", deviceId); put("pubkey", wg)
            put("sshPublicKey", keys.publicLine)
            put("device", buildJsonObject { put("name", "ElbeRia on $deviceName"); put("platform", platform); put("app", "ElbeRia") })
            if (!sourceAddress.isNullOrBlank()) put("sourceAddress", sourceAddress)
        }.toString()
        val r = try { http.request("POST", link.origin.trimEnd('/') + "/app/v1/redeem", body) }
            catch (_: IOException) { return null to "Couldn't reach LibreBackup. Check that its door is open." }
        // The body is parsed before the status is checked, so a refusal's "error" field can be
        // read.
        val o: JsonObject = try { Json.parseToJsonElement(r.body).jsonObject }
            catch (_: Exception) { return null to "LibreBackup's answer wasn't understood." }
        // A missing "ok" does not count as failure. Only a bad status or an explicit false does.
        if (!r.ok || o["ok"]?.jsonPrimitive?.booleanOrNull == false) {
            val msg = when (o["error"]?.jsonPrimitive?.contentOrNull) {
                "bad_code" -> "That code isn't right, or it has run out."
                "bad_source_address" -> "This device's private address isn't one LibreBackup accepts."
                "slow_down" -> "Too many tries. Wait a minute, then try again."
                else -> "LibreBackup refused the pairing."
            }
            return null to msg
        }
        return try {
            val ssh = o["ssh"]!!.jsonObject
            // The name comes from server.name, else the link's "n", else "LibreBackup". Only the
            // first listed port is used, and an empty list throws, which is caught below.
            BackupLogin(
                name = o["server"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull ?: link.name.ifEmpty { "LibreBackup" },
                address = ssh["address"]!!.jsonPrimitive.content,
                port = ssh["ports"]!!.jsonArray.first().jsonPrimitive.int,
                user = ssh["user"]!!.jsonPrimitive.content,
                hostKeys = ssh["hostKeys"]!!.jsonArray.map { it.jsonPrimitive.content },
                privateKey = keys.privatePem, publicKey = keys.publicLine, deviceId = deviceId,
            ) to null
        } catch (_: Exception) { null to "LibreBackup's answer wasn't understood." }
    }

    private fun throwawayX25519(): ByteArray {
        val g = X25519KeyPairGenerator(); g.init(X25519KeyGenerationParameters(java.security.SecureRandom()))
        return (g.generateKeyPair().public as X25519PublicKeyParameters).encoded
    }
}
