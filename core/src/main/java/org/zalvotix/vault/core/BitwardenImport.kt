package org.zalvotix.vault.core

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses a Bitwarden JSON export into [VaultItem]s, preserving Bitwarden's
 * native item types (login / note / card / identity / ssh key).
 *
 * Handles both plain and encrypted-whole exports, using the user-supplied
 * export password.
 *
 * TOTP seeds carry over. Items of any other type are not imported; their
 * names are reported as skipped.
 */
object BitwardenImport {

    /**
     * @param text the Bitwarden JSON (encrypted or not)
     * @param password the export password, only needed for encrypted exports
     * @return the imported items, the names of skipped items and each imported
     *  item's Bitwarden folder name (parallel to the items; blank = no folder),
     *  or null if the data can't be read (e.g. wrong password)
     */
    fun parse(text: String, password: String? = null): ImportResult? {
        val root = try {
            Json.parseToJsonElement(text) as? JsonObject
        } catch (e: Exception) { return null } ?: return null

        var items = root["items"] as? JsonArray ?: JsonArray(emptyList())
        var folderList = root["folders"] as? JsonArray ?: JsonArray(emptyList())

        // Encrypted-whole export: one encrypted string wrapping real JSON.
        if (root["encrypted"]?.jsonPrimitive?.booleanOrNull == true) {
            // Without a password an encrypted export yields null, not an empty result.
            if (password == null) return null
            val ct = root["data"]?.jsonPrimitive?.contentOrNull ?: return null
            // Exports that omit kdfIterations are derived with 600,000 iterations.
            val iters = root["kdfIterations"]?.jsonPrimitive?.intOrNull ?: DEFAULT_ITERATIONS
            val salt = root["salt"]?.jsonPrimitive?.contentOrNull ?: return null
            // The salt is used as the bytes of its string form, not decoded. An Argon2id export
            // (kdfType 1) hashes it with SHA-256 first and gives its memory in MiB. The derived key
            // is then stretched into the key that decryptText expects.
            val key = BwCrypto.stretch(
                if (root["kdfType"]?.jsonPrimitive?.intOrNull == 1) BwCrypto.argon2id(
                    password.toByteArray(), MessageDigest.getInstance("SHA-256").digest(salt.toByteArray()), iters,
                    (root["kdfMemory"]?.jsonPrimitive?.intOrNull ?: 0) * 1024, root["kdfParallelism"]?.jsonPrimitive?.intOrNull ?: 0)
                else BwCrypto.pbkdf2(password.toByteArray(), salt.toByteArray(), iters))
            // A wrong password makes decryption throw, and that is reported as null, the same as
            // unreadable input.
            val plain = try { BwCrypto.decryptText(ct, key) } catch (e: Exception) { return null }
            val inner = try {
                Json.parseToJsonElement(plain) as? JsonObject
            } catch (e: Exception) { return null } ?: return null
            // Unlike a plain export, a decrypted payload without an items array is treated as
            // unreadable.
            items = inner["items"] as? JsonArray ?: return null
            folderList = inner["folders"] as? JsonArray ?: JsonArray(emptyList())
        } else if (root["items"] == null) {
            // A plain export with no items key at all is rejected rather than imported as empty.
            return null
        }

        // Pull out the folder list so we can carry folder names across.
        val folderNames = folderList.mapNotNull { f ->
            val o = f as? JsonObject ?: return@mapNotNull null
            val id = o["id"]?.jsonPrimitive?.contentOrNull
            val nm = o["name"]?.jsonPrimitive?.contentOrNull
            // Skip folders without an id or a name.
            if (id != null && !nm.isNullOrBlank()) id to nm.trim() else null
        }.toMap()
        val out = mutableListOf<VaultItem>()
        val skipped = mutableListOf<String>()
        val groups = mutableListOf<String>()

        for (el in items) {
            val o = el as? JsonObject ?: continue
            val name = o["name"]?.jsonPrimitive?.contentOrNull ?: ""
            val notes = o["notes"]?.jsonPrimitive?.contentOrNull ?: ""
            val fav = o["favorite"]?.jsonPrimitive?.booleanOrNull ?: false
            // Custom fields with an empty name are dropped. Empty values are kept, and a missing
            // type becomes 0.
            val fields = (o["fields"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { f ->
                val fo = f as? JsonObject ?: return@mapNotNull null
                val fname = fo["name"]?.jsonPrimitive?.contentOrNull ?: ""
                val fval = fo["value"]?.jsonPrimitive?.contentOrNull ?: ""
                val ftype = fo["type"]?.jsonPrimitive?.intOrNull ?: 0
                CustomField(fname, fval, ftype)
            }.filter { it.name.isNotEmpty() }

            // Preserve the Bitwarden folder (parallel to items; "" = none).
            val beforeCount = out.size
            // An unknown folderId, or one whose folder had no id or a blank name, maps to "" (no
            // folder).
            val folderName = o["folderId"]?.jsonPrimitive?.contentOrNull
                ?.let { folderNames[it] } ?: ""
            // A missing or non-integer type falls through to the skipped branch.
            when (o["type"]?.jsonPrimitive?.intOrNull) {
                1 -> { // login
                    val login = o["login"] as? JsonObject
                    // Blank URIs are dropped before choosing. With three URIs, the first becomes
                    // uri and the other two become moreUris.
                    val uris = (login?.get("uris") as? JsonArray ?: JsonArray(emptyList()))
                        .mapNotNull { (it as? JsonObject)?.get("uri")?.jsonPrimitive?.contentOrNull }
                        .filter { it.isNotBlank() }
                    out += VaultItem(
                        "", name = name, kind = Kind.LOGIN,
                        secret = login?.get("password")?.jsonPrimitive?.contentOrNull ?: "",
                        username = login?.get("username")?.jsonPrimitive?.contentOrNull ?: "",
                        uri = uris.firstOrNull() ?: "", notes = notes, totp = login?.get("totp")?.jsonPrimitive?.contentOrNull ?: "",
                        moreUris = uris.drop(1), fields = fields, favorite = fav
                    )
                }
                2 -> out += VaultItem("", name = name, kind = Kind.NOTE, notes = notes, fields = fields, favorite = fav)
                3 -> out += VaultItem(
                    "", name = name, kind = Kind.CARD, notes = notes, fields = fields, favorite = fav,
                    data = parseSub(o, "card", ItemFields.CARD)
                )
                4 -> out += VaultItem(
                    "", name = name, kind = Kind.IDENTITY, notes = notes, fields = fields, favorite = fav,
                    data = parseSub(o, "identity", ItemFields.IDENTITY)
                )
                5 -> {
                    // The private key goes into secret and is left out of data. The public
                    // key and fingerprint stay in data.
                    val k = parseSub(o, "sshKey", listOf("privateKey", "publicKey", "keyFingerprint"))
                    out += VaultItem(
                        "", name = name, kind = Kind.SSH_KEY, notes = notes, fields = fields, favorite = fav,
                        secret = k["privateKey"] ?: "", data = k.filterKeys { it != "privateKey" }
                    )
                }
                else -> skipped += name.ifEmpty { "(unnamed item)" }
            }
            // Record the folder of each item that was imported.
            if (out.size > beforeCount) groups += folderName
        }
        // groups only grows when an item is appended to out, so it stays index-aligned with the
        // imported items, and skipped items get no folder entry.
        return ImportResult(out, skipped, groups)
    }

    private fun parseSub(o: JsonObject, group: String, keys: List<String>): Map<String, String> {
        val g = o[group] as? JsonObject ?: return emptyMap()
        // Only the listed keys are read, and empty or missing values are left out of the map.
        return keys.associateWith { g[it]?.jsonPrimitive?.contentOrNull ?: "" }.filterValues { it.isNotEmpty() }
    }
}
