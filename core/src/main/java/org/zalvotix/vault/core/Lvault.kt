package org.zalvotix.vault.core

import java.time.LocalDate
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The `.lvault` backup. Three kinds of content, one password:
 *
 * ```
 * LVAULT2 vaults argon2id-65536-3-1 <salt> <iv> <ciphertext>
 * ```
 *
 * The body is one encrypted block, and the KDF settings are read from the
 * file itself. Which part of an account a file carries is one of three
 * things -- the Keyring, the vaults, or both -- and the file says so.
 *
 * Opening reads older files too -- the v1 `.lvault` and the old generation's
 * Keyring file. Anything else is refused.
 */
class Lvault(
    private val kdf: LvaultKdf = LvaultKdf(),
    /** The old generation's iteration count, for reading old files. */
    private val oldIterations: Int = 600_000,
) {
    /**
     * The password is hashed as UTF-8 bytes; open derives from the same bytes, so any other
     * encoding reads as a wrong password.
     */
    private fun key(pw: String, salt: ByteArray, k: LvaultKdf): ByteArray =
        BwCrypto.argon2id(pw.toByteArray(Charsets.UTF_8), salt, k.iterations, k.memoryKiB, k.parallelism)

    fun write(c: LvaultContents, password: String): String {
        // Only a Keyring-only file insists on one; a file of both kinds writes an empty Keyring
        // when none is given.
        require(c.kind != LvaultKind.KEYRING || c.keyring != null) { "a Keyring file needs a Keyring" }
        val payload = buildJsonObject {
            put("v", 2)
            put("label", c.kind.code)
            put("made", c.made)
            // Embedded as a JSON object rather than a string, which is why open accepts it only as
            // a JsonObject.
            if (c.kind != LvaultKind.VAULTS) put("keyring", Json.parseToJsonElement(ConnectorFile().toJson(c.keyring ?: ConnectorData())))
            if (c.kind != LvaultKind.KEYRING) put("servers", SavedCopy().serversJson(c.servers))
        }.toString()
        // A fresh salt per file gives each file its own key, even under the same password.
        val salt = BwCrypto.random(16)
        val nonce = BwCrypto.random(12)
        val head = "$TAG ${c.kind.code} argon2id-${kdf.memoryKiB}-${kdf.iterations}-${kdf.parallelism} ${BwCrypto.b64(salt)}"
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(password, salt, kdf), "AES"), GCMParameterSpec(128, nonce))
        // The header is authenticated, so changing its kind, KDF settings or salt makes decryption
        // fail.
        cipher.updateAAD(head.toByteArray(Charsets.UTF_8))
        val ct = cipher.doFinal(payload.toByteArray(Charsets.UTF_8))
        return "$head ${BwCrypto.b64(nonce)} ${BwCrypto.b64(ct)}"
    }

    /** What kind of file this is, for the importing side to match on, or null
     *  if it is not one of ours at all. */
    fun peek(text: String): LvaultKind? {
        val w = text.trim().split(' ')
        return when {
            w.size == 6 && w[0] == TAG -> LvaultKind.of(w[1])
            w.size == 4 && w[0] == "LVBAK1" -> LvaultKind.VAULTS // the v1 file carries vaults
            ConnectorFile.looksLike(text) -> LvaultKind.KEYRING
            else -> null
        }
    }

    fun open(text: String, password: String): LvaultOpen {
        val w = text.trim().split(' ')
        // Older files: the v1 backup carries vaults only; the old
        // generation's file carries the Keyring.
        if (w.size == 4 && w[0] == "LVBAK1")
            return when (val r = SavedCopy(oldIterations).read(text, password)) {
                null -> if (peek(text) != null) LvaultOpen.WrongPassword else LvaultOpen.Damaged
                else -> LvaultOpen.Ok(LvaultContents(LvaultKind.VAULTS, "", null, r), oldFormat = true)
            }
        // Checked after the v1 header, so an LVBAK1 file never reaches the Keyring-file check.
        if (ConnectorFile.looksLike(text))
            return when (val r = ConnectorFile(oldIterations).open(text, password)) {
                is ConnectorOpen.Ok -> LvaultOpen.Ok(LvaultContents(LvaultKind.KEYRING, "", r.data, emptyList()), oldFormat = true)
                is ConnectorOpen.Failed -> if (r.why == ConnectorProblem.WRONG_MAIN) LvaultOpen.WrongPassword else LvaultOpen.Damaged
            }
        if (w.size != 6 || w[0] != TAG) return LvaultOpen.Damaged
        val kind = LvaultKind.of(w[1]) ?: return LvaultOpen.Damaged
        val k = try {
            val p = w[2].removePrefix("argon2id-").split('-').map { it.toInt() }
            // removePrefix leaves text without the prefix unchanged, so the prefix is checked
            // here.
            require(w[2].startsWith("argon2id-") && p.size == 3)
            // Bound what a forged header may demand of the KDF.
            require(p[0] in 8..524_288) { "memory" }
            require(p[1] in 1..10) { "iterations" }
            require(p[2] in 1..8) { "parallelism" }
            LvaultKdf(p[0], p[1], p[2])
        } catch (e: Exception) { return LvaultOpen.Damaged }
        val (salt, nonce, ct) = try {
            Triple(BwCrypto.unb64(w[3]), BwCrypto.unb64(w[4]), BwCrypto.unb64(w[5]))
        } catch (e: Exception) { return LvaultOpen.Damaged }
        // A wrong password, an altered header or an altered body all come back as WrongPassword.
        val plain = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(password, salt, k), "AES"), GCMParameterSpec(128, nonce))
            // Rebuilt from the words as read; a header changed in any word no longer matches what
            // write authenticated.
            cipher.updateAAD(w.take(4).joinToString(" ").toByteArray(Charsets.UTF_8))
            cipher.doFinal(ct)
        } catch (e: Exception) { return LvaultOpen.WrongPassword } // GCM: wrong key and wrong data are one answer
        return try {
            val o = Json.parseToJsonElement(plain.toString(Charsets.UTF_8)).jsonObject
            // The kind inside the encrypted body must agree with the header's; a mismatch is
            // Damaged.
            require(o["label"]?.jsonPrimitive?.contentOrNull == kind.code) // does not match its own label
            val keyring = (o["keyring"] as? JsonObject)?.let { ConnectorFile().fromJson(it.toString()) }
            val servers = (o["servers"] as? JsonArray)?.let { SavedCopy().serversFrom(it) } ?: emptyList()
            // Keyring and both-kinds files must carry a Keyring; a vaults file may carry none.
            require(!(kind != LvaultKind.VAULTS && keyring == null)) // a Keyring file without a Keyring
            LvaultOpen.Ok(LvaultContents(kind, o["made"]?.jsonPrimitive?.contentOrNull.orEmpty(), keyring, servers))
        } catch (e: Exception) { LvaultOpen.Damaged }
    }

    companion object {
        const val TAG = "LVAULT2"

        /** `ElbeRia <the part it carries> <date you made it>.lvault`. The
         *  part is named in words a person would use: `…Work vault…` when a
         *  vault name is given, `…Keyring and vaults…` for both. */
        fun fileName(kind: LvaultKind, vaultName: String? = null, date: LocalDate = LocalDate.now()): String {
            val what = when (kind) {
                LvaultKind.KEYRING -> "Keyring"
                LvaultKind.VAULTS -> if (vaultName != null) "$vaultName vault" else "vaults"
                LvaultKind.BOTH -> "Keyring and vaults"
            }
            // Characters barred from file names, and control characters, become spaces:
            // "Work/Home" gives "ElbeRia Work Home vault <yyyy-MM-dd>.lvault".
            return "ElbeRia ${what.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), " ").trim()} $date.lvault"
        }
    }
}
