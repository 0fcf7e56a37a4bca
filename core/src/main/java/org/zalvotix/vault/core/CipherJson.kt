package org.zalvotix.vault.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Convert a [VaultItem] to/from a Bitwarden **cipher JSON** object.
 * Leaf values are emitted encrypted; an item with its own ItemKey also carries it as `"key"`.
 *
 * Everything the editor holds that Bitwarden lacks travels in Bitwarden custom fields whose
 * names start with `lv-`.
 */
object CipherJson {

    private const val HISTORY_KEEP = 5

    /** Object sub-models. */
    private val SUBS = listOf("login", "card", "identity", "sshKey", "secureNote")

    /**
     * Empty strings go out as JSON null, and dec turns null back into "", so empty values
     * round-trip.
     */
    private fun enc(s: String, key: UserKey): JsonElement =
        if (s.isEmpty()) JsonNull else JsonPrimitive(BwCrypto.encrypt(s, key))

    /**
     * Non-string primitives such as numbers read as empty.
     */
    private fun dec(el: JsonElement?, key: UserKey): String =
        (el as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { BwCrypto.decryptText(it, key) }.orEmpty()

    private fun field(name: String, value: String, key: UserKey, type: Int = 0): JsonObject =
        buildJsonObject {
            put("name", enc(name, key)); put("value", enc(value, key)); put("type", type)
        }

    /** The decryption key of this cipher: its ItemKey when wrapped, else [userKey]. */
    private fun keyFor(obj: JsonObject, userKey: UserKey): UserKey {
        val k = (obj.getOrPascal("key") as? JsonPrimitive)?.takeIf { it.isString }?.content
        // An empty "key" string is treated as no item key.
        return if (!k.isNullOrEmpty()) UserKey(BwCrypto.decrypt(k, userKey)) else userKey
    }

    /** The `lv-*` system fields (type 0) for this item; a server item's modelled ones are left out. */
    private fun sysFields(item: VaultItem, key: UserKey): List<JsonObject> = item.sys
        .filter { (k, _) -> k.startsWith("lv-") && !(item.kind.isServerItem && k in SysField.MODELLED) }
        .map { (k, v) -> field(k, v, key) }

    /** The cipher JSON for a brand-new item. */
    fun toJson(item: VaultItem, userKey: UserKey): JsonObject {
        if (item.itemKey.isEmpty()) return build(item, userKey)
        val ik = UserKey(BwCrypto.decrypt(item.itemKey, userKey))
        // The leaves are encrypted under the unwrapped key, while "key" carries the still-wrapped
        // item key.
        return JsonObject(build(item, ik) + ("key" to JsonPrimitive(item.itemKey)))
    }

    /**
     * The cipher JSON to PUT for an edit.
     *
     * Starts from the ORIGINAL cipher object and overwrites only what the editor owns, so
     * `data`, `archivedDate`, `reprompt`, … survive.
     * The login data the editor doesn't carry (such as passkey material, autofill `uri.match`)
     * is preserved, the URI entries per matching URI, and a real password change appends the
     * abandoned password to the item's `passwordHistory` (newest last, capped at [HISTORY_KEEP]).
     *
     * A type **change** replaces the whole sub-model instead of merging into it — a login's URIs
     * must not be grafted onto a card.
     */
    fun merge(item: VaultItem, userKey: UserKey, original: JsonObject, now: String): JsonObject {
        // The original's own key is reused, so an edit never rewraps or replaces the item key.
        val ik = keyFor(original, userKey)
        val fresh = build(item, ik)
        // build always puts an integer type, so the cast cannot fail.
        val freshType = (fresh["type"] as JsonPrimitive).int
        // A missing or non-integer original type counts as a type change, so every sub-model is
        // replaced whole.
        val sameType = (original.getOrPascal("type") as? JsonPrimitive)
            ?.let { it.intOrNull == freshType } == true

        // Copying the original keeps its key order and every key the editor doesn't own, such as
        // organizationId.
        val m = LinkedHashMap<String, JsonElement>(original)
        // Drop PascalCase duplicates of the keys rewritten below.
        for (k in listOf("type", "name", "notes", "fields", "favorite", "folderId", "passwordHistory")) m.remove(cap(k))
        if ("passwordHistory" !in original) original["PasswordHistory"]?.let { m["passwordHistory"] = it }
        for (k in listOf("type", "name", "notes", "fields", "favorite", "folderId"))
            fresh[k]?.let { m[k] = it }

        for (key in SUBS) {
            // The PascalCase copy is dropped whether or not the sub-model is rewritten.
            m.remove(cap(key))
            val v = fresh[key] as? JsonObject
            if (v == null) {
                // This item's type no longer carries that sub-model. A same-typed original
                // (note↔note) still owns it verbatim; a CHANGED type drops it, or the old
                // object would linger as a type-mismatched dead weight under a new type code.
                if (!sameType) m.remove(key)
                continue
            }
            // With a changed type, or no object sub-model in the original, the fresh sub-model
            // replaces it outright.
            if (!sameType || original.getOrPascal(key) !is JsonObject) {
                m[key] = v; continue
            }
            val o = original.getOrPascal(key) as JsonObject
            val sub = LinkedHashMap<String, JsonElement>(o)
            // uris is skipped here; for a login it is rebuilt below from the original entries.
            for ((k, vv) in v) if (k != "uris") sub[k] = vv
            if (key == "login") {
                // URIs: keep the original entry (with its autofill `match`) of every surviving URI;
                // drop the PascalCase `Uris`/`Username`/`Password`/`Totp` siblings.
                val byUri = (o.getOrPascal("uris") as? JsonArray ?: JsonArray(emptyList()))
                    .mapNotNull { it as? JsonObject }
                    .associateBy { runCatching { dec(it.getOrPascal("uri"), ik) }.getOrDefault("\u0000") }
                // The URI list follows item.sites order; a site already present reuses its
                // original entry, including match, and a new site gets a fresh entry with match
                // null.
                sub["uris"] = JsonArray(item.sites.map { s ->
                    byUri[s] ?: buildJsonObject { put("uri", enc(s, ik)); put("match", JsonNull) }
                })
                // The PascalCase siblings would otherwise shadow the rewritten camelCase values
                // for a reader that prefers PascalCase.
                sub.remove("Uris"); sub.remove("Username"); sub.remove("Password"); sub.remove("Totp")
                // passwordHistory: keep ≤5 abandoned passwords, newest last. A password where
                // there was none before isn't a rotation.
                val abandoned = runCatching { dec(o.getOrPascal("password"), ik) }.getOrNull()
                // An empty or undecryptable old password, or an unchanged one, adds no history
                // entry.
                if (!abandoned.isNullOrEmpty() && abandoned != item.secret) {
                    val hist = (original.getOrPascal("passwordHistory") as? JsonArray ?: JsonArray(emptyList()))
                    // Example: 5 entries plus the abandoned one make 6, and takeLast keeps entries
                    // 2 to 6, dropping the oldest.
                    val next = hist + buildJsonObject { put("password", enc(abandoned, ik)); put("lastUsedDate", now) }
                    // passwordHistory lives at the cipher's top level, not inside login.
                    m["passwordHistory"] = JsonArray(next.takeLast(HISTORY_KEEP))
                    m.remove("PasswordHistory")
                    // The revision date moves only on a real rotation.
                    sub["passwordRevisionDate"] = JsonPrimitive(now)
                }
            }
            m[key] = JsonObject(sub)
        }
        return JsonObject(m)
    }

    private fun build(item: VaultItem, key: UserKey): JsonObject = buildJsonObject {
        // Custom fields with an empty name are dropped.
        val custom = item.fields.filter { it.name.isNotEmpty() }.map { field(it.name, it.value, key, it.type) }
        when (item.kind) {
            Kind.LOGIN -> {
                put("type", 1)
                put("name", enc(item.name, key)); put("notes", enc(item.notes, key))
                put(
                    "login", buildJsonObject {
                        put("username", enc(item.username, key))
                        put("password", enc(item.secret, key))
                        put("totp", enc(item.totp, key))
                        put("uris", JsonArray(item.sites.map { s ->
                            buildJsonObject { put("uri", enc(s, key)); put("match", JsonNull) }
                        }))
                    }
                )
                put("fields", JsonArray(sysFields(item, key) + custom))
            }

            Kind.CARD, Kind.IDENTITY -> {
                put("type", item.kind.cipherType)
                put("name", enc(item.name, key)); put("notes", enc(item.notes, key))
                val sub = if (item.kind == Kind.CARD) "card" else "identity"
                put(sub, buildJsonObject { ItemFields.of(item.kind).forEach { f -> put(f, enc(item.d(f), key)) } })
                put("fields", JsonArray(sysFields(item, key) + custom))
            }

            Kind.SSH_KEY -> {
                put("type", 5)
                put("name", enc(item.name, key)); put("notes", enc(item.notes, key))
                put(
                    "sshKey", buildJsonObject {
                        put("privateKey", enc(item.secret, key))
                        put("publicKey", enc(item.d("publicKey"), key))
                        put("keyFingerprint", enc(item.d("keyFingerprint"), key))
                    }
                )
                put("fields", JsonArray(sysFields(item, key) + custom))
            }

            else -> {
                put("type", 2)
                put("name", enc(item.name, key))
                // A real Bitwarden "Secure note" (type 2) carries one content field: notes.
                // Notes uses the note; a server item uses secret (+account/uri/user tucked away).
                put("notes", enc(if (item.kind == Kind.NOTE) item.notes.ifEmpty { item.secret } else item.secret, key))
                put("secureNote", buildJsonObject { put("type", 0) })
                val f = mutableListOf<JsonObject>()
                if (item.kind != Kind.NOTE) {
                    // fromJson reads lv-kind back to restore the kind, as type 2 alone reads as a
                    // note.
                    f += field("lv-kind", item.kind.code, key)
                    if (item.account.isNotEmpty()) f += field("lv-account", item.account, key)
                    if (item.uri.isNotEmpty()) f += field("lv-uri", item.uri, key)
                    if (item.username.isNotEmpty()) f += field("lv-user", item.username, key)
                    // A server item's notes ride in lv-notes, as the notes slot holds the secret.
                    if (item.notes.isNotEmpty()) f += field("lv-notes", item.notes, key)
                }
                f += sysFields(item, key)
                put("fields", JsonArray(f + custom))
            }
        }
        put("favorite", item.favorite)
        // An empty folderId is written as null, not as an empty string.
        if (item.folderId.isEmpty()) put("folderId", JsonNull) else put("folderId", item.folderId)
        // build always writes null here; merge never copies it, so an edit keeps the original
        // organizationId.
        put("organizationId", JsonNull)
        put("reprompt", 0)
    }

    /**
     * Reconstruct a [VaultItem] from a cipher JSON. Returns null for soft-deleted items and
     * for ciphers without an id.
     *
     * Unknown type codes read as a secure note; its `lv-kind` field, if any, names the kind.
     *
     * @param orgKeys decrypted organisation keys; a cipher of an organisation missing here
     *   throws [BadKeyException].
     */
    fun fromJson(
        obj: JsonObject,
        userKey: UserKey,
        orgKeys: Map<String, UserKey> = emptyMap(),
    ): VaultItem? {
        // Only a non-null date marks soft deletion; an explicit JSON null reads as live.
        if (obj.getOrPascal("deletedDate")?.let { (it as? JsonPrimitive)?.contentOrNull } != null) return null
        val id = (obj.getOrPascal("id") as? JsonPrimitive)?.content ?: return null
        val orgId = (obj.getOrPascal("organizationId") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val ownerKey = if (orgId.isEmpty()) userKey
        else orgKeys[orgId] ?: throw BadKeyException("organisation key missing")
        val k = keyFor(obj, ownerKey)
        // Identity check: keyFor returns the very same ownerKey instance only when there is no
        // non-empty "key" string, so a different instance means "key" exists and the cast holds.
        val itemKey = if (k === ownerKey) "" else (obj.getOrPascal("key") as JsonPrimitive).content   // empty unless the item has its own key
        val rev = (obj.getOrPascal("revisionDate") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val name = dec(obj.getOrPascal("name"), k)
        val notes = dec(obj.getOrPascal("notes"), k)
        // A missing type reads as 2, the secure-note branch.
        val type = (obj.getOrPascal("type") as? JsonPrimitive)?.intOrNull ?: 2
        val fav = (obj.getOrPascal("favorite") as? JsonPrimitive)?.booleanOrNull ?: false
        val folder = (obj.getOrPascal("folderId") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val fields = obj.getOrPascal("fields") as? JsonArray ?: JsonArray(emptyList())
        val all = fields.mapNotNull {
            (it as? JsonObject)?.let { f -> Triple(dec(f.getOrPascal("name"), k), dec(f.getOrPascal("value"), k), (f.getOrPascal("type") as? JsonPrimitive)?.intOrNull ?: 0) }
        }
        // Fields without the `lv-` prefix are the user's custom fields.
        val custom = all.filter { !it.first.startsWith("lv-") }.map { CustomField(it.first, it.second, it.third) }
        // With duplicate field names, the last value wins.
        val named = all.associate { it.first to it.second }
        return when (type) {
            // Bitwarden Login
            1 -> {
                val l = obj.getOrPascal("login") as? JsonObject
                // A missing login object gives null here, and getOrPascal on null yields null, so
                // it reads as an empty login.
                val uris = (l.getOrPascal("uris") as? JsonArray ?: JsonArray(emptyList()))
                    .mapNotNull { u ->
                        (u as? JsonObject)?.let { dec(it.getOrPascal("uri"), k) }?.takeIf { it.isNotBlank() }
                    }
                // The first URI becomes uri and the rest become moreUris.
                VaultItem(
                    id, Kind.LOGIN, name, dec(l.getOrPascal("password"), k), dec(l.getOrPascal("username"), k),
                    uris.firstOrNull().orEmpty(), notes, totp = dec(l.getOrPascal("totp"), k),
                    moreUris = uris.drop(1), fields = custom, favorite = fav, folderId = folder,
                    revision = rev, itemKey = itemKey, orgId = orgId, sys = hidden(all, false)
                )
            }
            // Bitwarden Card / Identity
            3, 4 -> {
                val kind = if (type == 3) Kind.CARD else Kind.IDENTITY
                val sub = obj.getOrPascal(if (type == 3) "card" else "identity") as? JsonObject
                val f = ItemFields.of(kind).associateWith { dec(sub.getOrPascal(it), k) }.filterValues { it.isNotEmpty() }
                VaultItem(
                    id, kind, name, data = f, notes = notes, fields = custom, favorite = fav,
                    folderId = folder, revision = rev, itemKey = itemKey, orgId = orgId, sys = hidden(all, false)
                )
            }
            // Bitwarden SSH key
            5 -> {
                val sub = obj.getOrPascal("sshKey") as? JsonObject
                val f = listOf("publicKey", "keyFingerprint")
                    .associateWith { dec(sub.getOrPascal(it), k) }.filterValues { it.isNotEmpty() }
                VaultItem(
                    id, Kind.SSH_KEY, name, dec(sub.getOrPascal("privateKey"), k), notes = notes,
                    data = f, fields = custom, favorite = fav, folderId = folder, revision = rev,
                    itemKey = itemKey, orgId = orgId, sys = hidden(all, false)
                )
            }
            // Bitwarden Secure note and unknown types; other kinds ride in it via
            // lv-kind / lv-user / lv-uri / lv-notes / lv-account.
            else -> {
                // An lv-kind that Kind.of doesn't resolve falls back to NOTE.
                val kind = named["lv-kind"]?.let { Kind.of(it) } ?: Kind.NOTE
                val server = kind.isServerItem
                // A server item keeps its secret in `notes` and its own notes in `lv-notes`.
                VaultItem(
                    id, kind, name, secret = if (server) notes else "",
                    username = named["lv-user"].orEmpty(), uri = named["lv-uri"].orEmpty(),
                    notes = if (server) named["lv-notes"].orEmpty() else notes,
                    account = named["lv-account"].orEmpty(), fields = custom, favorite = fav, folderId = folder,
                    revision = rev, itemKey = itemKey, orgId = orgId, sys = hidden(all, server)
                )
            }
        }
    }

    /**
     * The `lv-*` fields kept as the item's system fields; for a server item those in
     * [SysField.MODELLED] are first-class [VaultItem] fields already and are left out.
     */
    private fun hidden(all: List<Triple<String, String, Int>>, server: Boolean): Map<String, String> =
        all.filter { (n, _, _) ->
            n.startsWith("lv-") && !(server && n in SysField.MODELLED)
        }.associate { (n, v, _) -> n to v }

    // Tolerate both casings — prefer camelCase, fall back to PascalCase.
    private fun cap(s: String) = if (s.isEmpty()) s else s[0].uppercase() + s.substring(1)
    /**
     * camelCase wins when both casings are present.
     */
    private fun JsonObject?.getOrPascal(key: String): JsonElement? = this?.get(key) ?: this?.get(cap(key))
}
