package org.zalvotix.vault.core

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A local, offline saved copy of the vaults: the servers themselves and each vault's items.
 *
 * The backup file is AES-GCM encrypted under a key derived (PBKDF2) from a password the
 * user chose, so it is useless without it. The password sheets are plaintext on purpose.
 */
class SavedCopy(private val iterations: Int = DEFAULT_ITERATIONS) {

    /**
     * The iteration count is not written into the file. A SavedCopy built with a different count
     * derives another key, and read then returns null.
     */
    private fun key(pw: String, salt: ByteArray): SecretKeySpec =
        SecretKeySpec(BwCrypto.pbkdf2(pw.toByteArray(Charsets.UTF_8), salt, iterations), "AES")

    private fun item(i: VaultItem) = buildJsonObject {
        put("id", i.id); put("kind", i.kind.code); put("name", i.name); put("secret", i.secret)
        put("username", i.username); put("uri", i.uri); put("notes", i.notes); put("account", i.account)
        // Optional fields are left out when empty or false. The reader defaults each one back to
        // the same value, so a round trip keeps the item unchanged.
        if (i.totp.isNotEmpty()) put("totp", i.totp)
        if (i.moreUris.isNotEmpty()) put("moreUris", JsonArray(i.moreUris.map { JsonPrimitive(it) }))
        if (i.data.isNotEmpty()) put("data", buildJsonObject { i.data.forEach { (k, v) -> put(k, v) } })
        if (i.fields.isNotEmpty()) put("fields", JsonArray(i.fields.map { f ->
            buildJsonObject { put("name", f.name); put("value", f.value); put("type", f.type) }
        }))
        if (i.favorite) put("favorite", true)
        if (i.folderId.isNotEmpty()) put("folderId", i.folderId)
    }

    /**
     * Required keys use !!, so an object missing one throws instead of producing a partial item.
     */
    private fun item(o: JsonObject) = VaultItem(
        id = o["id"]!!.jsonPrimitive.content,
        kind = Kind.of(o["kind"]!!.jsonPrimitive.content),
        name = o["name"]!!.jsonPrimitive.content,
        secret = o["secret"]!!.jsonPrimitive.content,
        username = o["username"]!!.jsonPrimitive.content,
        uri = o["uri"]!!.jsonPrimitive.content,
        notes = o["notes"]!!.jsonPrimitive.content,
        account = o["account"]!!.jsonPrimitive.content,
        totp = o["totp"]?.jsonPrimitive?.contentOrNull ?: "",
        moreUris = (o["moreUris"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
        data = (o["data"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
        fields = (o["fields"] as? JsonArray)?.map { f ->
            val fo = f.jsonObject
            CustomField(
                fo["name"]!!.jsonPrimitive.content,
                fo["value"]!!.jsonPrimitive.content,
                fo["type"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        } ?: emptyList(),
        favorite = o["favorite"]?.jsonPrimitive?.booleanOrNull ?: false,
        folderId = o["folderId"]?.jsonPrimitive?.contentOrNull ?: "",
    )

    // ---- Server list JSON ----

    /** Serializes [servers], with their items and folders, to JSON. Never touches a file. */
    fun serversJson(servers: List<SavedServer>): JsonArray = JsonArray(servers.map { s ->
        buildJsonObject {
            put("name", s.name)
            put("addresses", JsonArray(s.addresses.map { JsonPrimitive(it) }))
            put("email", s.email)
            // When there is no password, the key is omitted, and serversFrom reads that back as
            // null.
            s.password?.let { put("password", it) }  // only when one is stored
            put("items", JsonArray(s.items.map { item(it) }))
            if (s.folders.isNotEmpty()) put("folders", JsonArray(s.folders.map { (id, n) ->
                buildJsonObject { put("id", id); put("name", n) }
            }))
        }
    })

    fun serversFrom(a: JsonArray): List<SavedServer> = a.map { e ->
        val o = e.jsonObject
        SavedServer(
            name = o["name"]!!.jsonPrimitive.content,
            addresses = o["addresses"]!!.jsonArray.map { it.jsonPrimitive.content },
            email = o["email"]!!.jsonPrimitive.content,
            password = o["password"]?.jsonPrimitive?.contentOrNull,
            items = o["items"]!!.jsonArray.map { item(it.jsonObject) },
            folders = (o["folders"] as? JsonArray)?.mapNotNull { f ->
                val fo = f as? JsonObject ?: return@mapNotNull null
                val id = fo["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val n = fo["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                id to n
            }?.toMap() ?: emptyMap(),
        )
    }

    // ---- Encrypted backup file (LVBAK1) ----

    /** Serialize + encrypt [servers] under [password]; returns the file text. */
    fun write(servers: List<SavedServer>, password: String): String {
        val plain = buildJsonObject {
            put("v", 1)
            put("servers", serversJson(servers))
        }.toString()
        // A fresh salt and IV on every write mean each file gets its own key, so a GCM IV is never
        // reused under the same key.
        val salt = BwCrypto.random(16); val iv = BwCrypto.random(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        return "LVBAK1 ${BwCrypto.b64(salt)} ${BwCrypto.b64(iv)} ${BwCrypto.b64(c.doFinal(plain.toByteArray(Charsets.UTF_8)))}"
    }

    /** Decrypt + parse. Returns null for a wrong password or a corrupt or unrecognized file. */
    fun read(text: String, password: String): List<SavedServer>? = try {
        // The file is "LVBAK1 salt iv ciphertext" as four space-separated fields. The trim
        // tolerates a trailing newline.
        val w = text.trim().split(' ')
        // Any other header or field count is treated as an unrecognized file.
        if (w.size != 4 || w[0] != "LVBAK1") null
        else {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // With a wrong password, doFinal fails the 128-bit GCM tag check and throws, which the
            // catch below turns into null.
            c.init(Cipher.DECRYPT_MODE, key(password, BwCrypto.unb64(w[1])), GCMParameterSpec(128, BwCrypto.unb64(w[2])))
            val plain = c.doFinal(BwCrypto.unb64(w[3]))
            val o = Json.parseToJsonElement(plain.toString(Charsets.UTF_8)).jsonObject
            // A missing "servers" key, or any missing required field inside it, throws and also
            // yields null.
            serversFrom(o["servers"]!!.jsonArray)
        }
    } catch (_: Exception) { null }

    // ---- Password sheets: plaintext listings meant to be read later ----

    fun sheet(servers: List<SavedServer>): String = buildString {
        appendLine("ElbeRia: server passwords")
        appendLine("Keep this page somewhere safe. Anyone who has it can open these vaults.")
        appendLine()
        servers.forEach { s ->
            appendLine(s.name)
            appendLine("  Address:  ${s.addresses.joinToString(", ")}")
            appendLine("  Password: ${s.password ?: "(not stored: you type it)"}")
            appendLine()
        }
    }

    fun sheetHtml(servers: List<SavedServer>): String = buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
        append("<title>ElbeRia: server passwords</title></head>")
        append("<body style=\"font-family:sans-serif\">")
        append("<h1>ElbeRia: server passwords</h1>")
        append("<p>Keep this page somewhere safe. Anyone who has it can open these vaults.</p>")
        servers.forEach { s ->
            append("<h2>${esc(s.name)}</h2>")
            append("<p>Address: ${esc(s.addresses.joinToString(", "))}<br>")
            append("Password: <code>${esc(s.password ?: "(not stored: you type it)")}</code></p>")
        }
        append("</body></html>")
    }

    /**
     * The & is replaced first so the & inside "&lt;" and "&gt;" is not escaped a second time.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        /**
         * Import semantics: add what is not already present, never overwrite. Dedup on
         * `id` when there is one, else on content ([VaultItem.sameContent]), so id-less
         * items don't all collapse onto the first one. Imported items are stripped of
         * `id`/`syncId` so they land as new rows.
         */
        fun merge(existing: List<VaultItem>, incoming: List<VaultItem>): MergeResult {
            val added = ArrayList<VaultItem>()
            var dup = 0
            val known = ArrayList(existing)
            for (inc in incoming) {
                // Match on id only when the incoming id is non-empty, because empty ids would
                // otherwise all equal each other. Items with no id fall back to comparing content.
                if (known.any { (it.id == inc.id && inc.id.isNotEmpty()) || it.sameContent(inc) }) { dup++; continue }
                // An empty id makes the caller store it as a new row. It never
                // overwrites an existing one.
                added.add(inc.copy(id = ""))
                // The unstripped item goes into known, so a later incoming item with the same id
                // or content counts as a duplicate too. This also catches duplicates within the
                // incoming list itself.
                known.add(inc)
            }
            return MergeResult(added, dup)
        }
    }
}
