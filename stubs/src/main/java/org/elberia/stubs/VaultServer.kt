// Stands in for a Bitwarden-compatible vault server (Vaultwarden).
package org.elberia.stubs

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Stands in for a Bitwarden-compatible vault server (what Vaultwarden serves): the identity and
 * /api paths the core's BwClient calls, and nothing more. Accounts, items, folders, shares
 * (organizations), their people and shared folders (collections) are kept in memory, and in
 * [file] when one is given. Every write moves the revision dates of the accounts that see it.
 * Prelogin echoes the key settings an account was made with, so the app knows its own accounts
 * (600100 iterations) from others. [readOnly] refuses every write with 403 `"readOnly":true`,
 * as a vault copy does. [invited] limits who may sign up (null: anyone); an address a share
 * invited may always sign up.
 */
class VaultServer(
    private val file: File? = null,
    val readOnly: Boolean = false,
    private val invited: Set<String>? = null,
    private val tokenMs: Long = 3_600_000,
) {
    private val names = listOf("users", "ciphers", "folders", "orgs", "members", "collections")
    private val tables = names.associateWith { LinkedHashMap<String, JsonObject>() }
    private val users get() = tables.getValue("users")
    private val ciphers get() = tables.getValue("ciphers")
    private val folders get() = tables.getValue("folders")
    private val orgs get() = tables.getValue("orgs")
    private val members get() = tables.getValue("members")
    private val collections get() = tables.getValue("collections")
    private val tokens = HashMap<String, Pair<String, Long>>()
    private val refresh = HashMap<String, String>()
    private val verify = HashMap<String, String>()
    private val rnd = SecureRandom()
    private var last = 0L

    init { file?.takeIf { it.exists() }?.let { load(it.readText()) } }

    /** The whole state as JSON text, as [file] holds it. */
    @Synchronized fun dump(): String = JsonObject(tables.mapValues { JsonObject(it.value) }).toString()

    /** Replaces the state with [text] from [dump]. */
    @Synchronized fun load(text: String) {
        val o = Json.parseToJsonElement(text).jsonObject
        for (n in names) { tables.getValue(n).clear(); o[n]?.jsonObject?.forEach { (k, v) -> tables.getValue(n)[k] = v.jsonObject } }
        last = maxOf(last, newest())
    }

    /** The newest account revision, in ms; 0 when there are none. */
    @Synchronized fun newest(): Long = users.values.maxOfOrNull { (it["revision"] as? JsonPrimitive)?.longOrNull ?: 0 } ?: 0
    @Synchronized fun counts(): Pair<Int, Int> = users.size to ciphers.size

    private fun save() { file?.let { f -> File(f.path + ".new").apply { writeText(""); setReadable(false, false); setReadable(true, true); writeText(dump()) }.renameTo(f) } }
    private fun id() = UUID.randomUUID().toString()
    private fun random(n: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(n).also(rnd::nextBytes))
    private fun tick(): Long { last = maxOf(System.currentTimeMillis(), last + 1); return last }
    private fun iso(ms: Long) = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(ms))
    private fun put(table: MutableMap<String, JsonObject>, o: JsonObject): JsonObject { table[o.s("id")] = o; return o }

    fun mount(web: Web) {
        fun route(m: String, p: String, f: (Call) -> Answer) = web.on(m, p) { c -> synchronized(this) { f(c) } }
        fun write(m: String, p: String, f: (Call) -> Answer) = route(m, p) { c ->
            if (readOnly) fail(403, "message" to "This vault is a read-only copy.", "readOnly" to true) else f(c).also { if (it.code < 300) save() }
        }
        fun authed(m: String, p: String, w: Boolean, f: (Call, JsonObject) -> Answer) = (if (w) ::write else ::route)(m, p) { c ->
            val bearer = c.header("Authorization")?.removePrefix("Bearer ")?.trim()
            val u = tokens[bearer]?.takeIf { it.second > System.currentTimeMillis() }?.let { users[it.first] }
            if (u == null) fail(401, "message" to "Unauthorized") else f(c, u)
        }
        val id = "([^/]+)"
        route("POST", "/identity/accounts/prelogin") { c ->
            val u = byEmail(c.json.s("email"))
            ok(if (u == null) obj("kdf" to 0, "kdfIterations" to 600_000, "kdfMemory" to null, "kdfParallelism" to null)
               else obj("kdf" to u.i("kdf"), "kdfIterations" to u.i("kdfIterations"), "kdfMemory" to u["kdfMemory"], "kdfParallelism" to u["kdfParallelism"]))
        }
        route("POST", "/identity/connect/token") { c -> token(form(c.body)) }
        write("POST", "/identity/accounts/register/send-verification-email") { c ->
            val email = c.json.s("email").lowercase()
            if (!mayJoin(email)) fail(400, "message" to "Registration not allowed or user already exists.")
            else Answer(200, JsonPrimitive(random(24).also { verify[email] = it }).toString())
        }
        write("POST", "/identity/accounts/register/finish") { c ->
            val b = c.json
            if (verify[b.s("email").lowercase()].let { it == null || it != b.s("emailVerificationToken") })
                fail(400, "message" to "The email verification token is not valid.")
            else register(b, b.s("userSymmetricKey"), b["userAsymmetricKeys"] as? JsonObject)
        }
        for (p in listOf("/identity/accounts/register", "/api/accounts/register"))
            write("POST", p) { c -> register(c.json, c.json.s("key"), c.json["keys"] as? JsonObject) }
        authed("GET", "/api/accounts/revision-date", false) { _, u -> Answer(200, (u["revision"] ?: JsonPrimitive(0)).toString()) }
        authed("GET", "/api/sync", false) { _, u -> ok(sync(u)) }
        // "kdf" also stores the new key settings that come with the new hash and key.
        for (p in listOf("password", "kdf")) authed("POST", "/api/accounts/$p", true) { c, u ->
            if (c.json.s("masterPasswordHash") != u.s("hash")) return@authed fail(400, "message" to "Invalid password.")
            val uid = u.s("id")
            // Any key settings the client sends are stored just as they come, with no lower bound
            // on the iterations. Vaultwarden refuses PBKDF2 settings below its minimum.
            val kdf = if (p == "kdf") listOf("kdf", "kdfIterations", "kdfMemory", "kdfParallelism").map { it to c.json[it] } else emptyList()
            // The new hash is stored exactly as the client sent it and later compared character
            // for character. Vaultwarden hashes the client's master password hash again on the
            // server before it stores or checks it.
            put(users, u.w("hash" to c.json.s("newMasterPasswordHash"), "key" to c.json.s("key"), "revision" to tick(), *kdf.toTypedArray()))
            tokens.values.removeIf { it.first == uid }; refresh.values.removeIf { it == uid }
            ok()
        }
        authed("GET", "/api/ciphers/$id", false) { c, u -> ciphers[c.groups[0]]?.takeIf { sees(it, u) }?.let { ok(out(it, u)) } ?: fail(404, "message" to "Cipher doesn't exist") }
        authed("POST", "/api/ciphers", true) { c, u -> ok(out(newCipher(c.json, u, c.json.s("organizationId"), c.json.arr("collectionIds")), u)) }
        authed("POST", "/api/ciphers/create", true) { c, u ->
            val inner = c.json["cipher"] as? JsonObject ?: return@authed fail(400, "message" to "No cipher.")
            val org = inner.s("organizationId")
            if (member(org, u)?.takeIf { it.i("status") == 2 } == null) fail(400, "message" to "Not in that share.")
            else ok(out(newCipher(inner, u, org, c.json.arr("collectionIds")), u))
        }
        authed("PUT", "/api/ciphers/$id", true) { c, u ->
            val old = ciphers[c.groups[0]]?.takeIf { sees(it, u) } ?: return@authed fail(404, "message" to "Cipher doesn't exist")
            if (!edits(old, u)) return@authed fail(400, "message" to "You don't have permission to edit this item.")
            val known = c.json.s("lastKnownRevisionDate")
            if (known.isNotEmpty() && known != old.s("revisionDate"))
                return@authed fail(400, "message" to "The client copy of this cipher is out of date. Resync the client and try again.")
            ok(out(replace(old, c.json, old.s("organizationId"), old["collectionIds"]), u))
        }
        authed("PUT", "/api/ciphers/$id/share", true) { c, u ->
            val old = ciphers[c.groups[0]]?.takeIf { it.s("_owner") == u.s("id") } ?: return@authed fail(404, "message" to "Cipher doesn't exist")
            val inner = c.json["cipher"] as? JsonObject ?: return@authed fail(400, "message" to "No cipher.")
            val org = inner.s("organizationId"); val cols = c.json.arr("collectionIds")
            if (member(org, u)?.takeIf { it.i("status") == 2 } == null || cols.isEmpty() || cols.any { collections[str(it)]?.s("orgId") != org })
                return@authed fail(400, "message" to "Those shared folders aren't in that share.")
            ok(out(replace(old, inner, org, JsonArray(cols)), u))
        }
        authed("PUT", "/api/ciphers/$id/collections_v2", true) { c, u ->
            val old = ciphers[c.groups[0]]?.takeIf { sees(it, u) && edits(it, u) } ?: return@authed fail(404, "message" to "Cipher doesn't exist")
            val now = put(ciphers, old.w("collectionIds" to c.json.arr("collectionIds"), "revisionDate" to iso(tick())))
            touchItem(now); ok(obj("cipher" to out(now, u), "unavailable" to false))
        }
        authed("DELETE", "/api/ciphers/$id", true) { c, u ->
            val old = ciphers[c.groups[0]]?.takeIf { sees(it, u) } ?: return@authed fail(404, "message" to "Cipher doesn't exist")
            if (!edits(old, u)) fail(400, "message" to "You don't have permission to delete this item.")
            else { ciphers.remove(old.s("id")); touchItem(old); ok() }
        }
        authed("POST", "/api/ciphers/delete", true) { c, u ->
            for (e in c.json.arr("ids")) ciphers[str(e)]?.takeIf { sees(it, u) && edits(it, u) }?.let { ciphers.remove(it.s("id")); touchItem(it) }
            ok()
        }
        authed("POST", "/api/folders", true) { c, u ->
            val f = put(folders, obj("id" to id(), "userId" to u.s("id"), "name" to c.json.s("name"), "revisionDate" to iso(tick())))
            touch(u); ok(folderOut(f))
        }
        authed("PUT", "/api/folders/$id", true) { c, u ->
            val f = folders[c.groups[0]]?.takeIf { it.s("userId") == u.s("id") } ?: return@authed fail(404, "message" to "Folder doesn't exist")
            touch(u); ok(folderOut(put(folders, f.w("name" to c.json.s("name"), "revisionDate" to iso(tick())))))
        }
        authed("DELETE", "/api/folders/$id", true) { c, u ->
            val f = folders[c.groups[0]]?.takeIf { it.s("userId") == u.s("id") } ?: return@authed fail(404, "message" to "Folder doesn't exist")
            folders.remove(f.s("id"))
            ciphers.values.filter { it.s("folderId") == f.s("id") }.forEach { put(ciphers, it.w("folderId" to null)) }
            touch(u); ok()
        }
        authed("GET", "/api/users/$id/public-key", false) { c, _ ->
            users[c.groups[0]]?.let { ok(obj("userId" to it.s("id"), "publicKey" to it.s("publicKey"), "object" to "userKey")) } ?: fail(404, "message" to "User doesn't exist")
        }
        authed("POST", "/api/organizations", true) { c, u ->
            val b = c.json; val keys = b["keys"] as? JsonObject ?: JsonObject(emptyMap())
            val o = put(orgs, obj("id" to id(), "name" to b.s("name"), "billingEmail" to b.s("billingEmail"),
                "publicKey" to keys.s("publicKey"), "privateKey" to keys.s("encryptedPrivateKey")))
            put(members, obj("id" to id(), "orgId" to o.s("id"), "userId" to u.s("id"), "email" to u.s("email"), "status" to 2, "type" to 0, "key" to b.s("key"), "collections" to emptyList<Any>()))
            put(collections, obj("id" to id(), "orgId" to o.s("id"), "name" to b.s("collectionName")))
            touch(u); ok(orgOut(o))
        }
        fun org(m: String, p: String, w: Boolean, manager: Boolean, f: (Call, JsonObject, JsonObject, JsonObject) -> Answer) =
            authed(m, "/api/organizations/$id$p", w) { c, u ->
                val o = orgs[c.groups[0]] ?: return@authed fail(404, "message" to "Organization not found")
                val me = member(o.s("id"), u)?.takeIf { it.i("status") == 2 && (!manager || it.i("type") <= 1) }
                    ?: return@authed fail(if (member(o.s("id"), u) == null) 404 else 403, "message" to "Not allowed in this share.")
                f(c, u, o, me)
            }
        org("PUT", "", true, true) { c, _, o, _ ->
            val now = put(orgs, o.w("name" to c.json.s("name"), "billingEmail" to c.json.s("billingEmail")))
            touchOrg(o.s("id")); ok(orgOut(now))
        }
        org("DELETE", "", true, false) { c, u, o, me ->
            if (me.i("type") != 0) return@org fail(403, "message" to "Only an owner can delete the share.")
            if (c.json.s("masterPasswordHash") != u.s("hash")) return@org fail(400, "message" to "Invalid password.")
            val oid = o.s("id"); val seen = inOrg(oid)
            orgs.remove(oid); members.values.removeIf { it.s("orgId") == oid }
            collections.values.removeIf { it.s("orgId") == oid }; ciphers.values.removeIf { it.s("organizationId") == oid }
            seen.forEach { users[it]?.let(::touch) }; ok()
        }
        org("POST", "/leave", true, false) { _, _, o, me ->
            if (me.i("type") == 0 && members.values.count { it.s("orgId") == o.s("id") && it.i("type") == 0 } == 1)
                return@org fail(400, "message" to "The only owner can't leave the share.")
            touchOrg(o.s("id")); members.remove(me.s("id")); ok()
        }
        org("GET", "/users", false, false) { _, _, o, _ ->
            ok(obj("data" to members.values.filter { it.s("orgId") == o.s("id") }.map { m ->
                obj("id" to m.s("id"), "userId" to m["userId"], "email" to m.s("email"), "name" to users[m.s("userId")]?.s("name"),
                    "status" to m.i("status"), "type" to m.i("type"), "collections" to m["collections"], "object" to "organizationUserUserDetails")
            }, "object" to "list"))
        }
        org("POST", "/users/invite", true, true) { c, _, o, _ ->
            val emails = c.json.arr("emails").map { str(it).lowercase() }
            if (emails.any { e -> members.values.any { it.s("orgId") == o.s("id") && it.s("email").equals(e, true) } })
                return@org fail(400, "message" to "That person is already in the share.")
            for (e in emails) {
                // As a server without mail does: someone with an account has accepted at once, others get a link.
                val has = byEmail(e)
                val m = put(members, obj("id" to id(), "orgId" to o.s("id"), "userId" to has?.s("id"), "email" to e, "status" to if (has != null) 1 else 0,
                    "type" to c.json.i("type", 2), "key" to null, "token" to random(24), "collections" to c.json.arr("collections")))
                if (has == null) System.err.println("vault: invite for $e: ${inviteLink(o, m)}")
            }
            touchOrg(o.s("id")); ok()
        }
        authed("POST", "/api/organizations/$id/users/$id/accept", true) { c, u ->
            val m = members[c.groups[1]]?.takeIf { it.s("orgId") == c.groups[0] && it.i("status") == 0 }
                ?: return@authed fail(404, "message" to "The invitation is not there any more.")
            if (m.s("token") != c.json.s("token") || !m.s("email").equals(u.s("email"), true))
                return@authed fail(400, "message" to "This invitation is for someone else.")
            put(members, m.w("userId" to u.s("id"), "status" to 1)); touchOrg(c.groups[0]); ok()
        }
        org("POST", "/users/$id/confirm", true, true) { c, _, o, _ ->
            val m = members[c.groups[1]]?.takeIf { it.s("orgId") == o.s("id") && it.i("status") == 1 }
                ?: return@org fail(400, "message" to "Only someone who accepted can be confirmed.")
            put(members, m.w("status" to 2, "key" to c.json.s("key"))); touchOrg(o.s("id")); ok()
        }
        org("DELETE", "/users/$id", true, true) { c, _, o, _ ->
            val m = members[c.groups[1]]?.takeIf { it.s("orgId") == o.s("id") } ?: return@org fail(404, "message" to "Not in this share.")
            if (m.i("type") == 0 && members.values.count { it.s("orgId") == o.s("id") && it.i("type") == 0 } == 1)
                return@org fail(400, "message" to "The only owner can't be removed.")
            touchOrg(o.s("id")); members.remove(m.s("id")); ok()
        }
        org("GET", "/collections", false, false) { _, _, o, _ ->
            ok(obj("data" to collections.values.filter { it.s("orgId") == o.s("id") }.map { colOut(it) }, "object" to "list"))
        }
        org("POST", "/collections", true, true) { c, _, o, _ ->
            val col = put(collections, obj("id" to id(), "orgId" to o.s("id"), "name" to c.json.s("name")))
            assign(col, c.json.arr("users")); touchOrg(o.s("id")); ok(colOut(col))
        }
        org("PUT", "/collections/$id", true, true) { c, _, o, _ ->
            val col = collections[c.groups[1]]?.takeIf { it.s("orgId") == o.s("id") } ?: return@org fail(404, "message" to "Shared folder not found")
            val now = put(collections, col.w("name" to c.json.s("name")))
            assign(now, c.json.arr("users")); touchOrg(o.s("id")); ok(colOut(now))
        }
        org("DELETE", "/collections/$id", true, true) { c, _, o, _ ->
            val col = collections.remove(c.groups[1]) ?: return@org fail(404, "message" to "Shared folder not found")
            assign(col, emptyList())
            ciphers.values.filter { e -> e.arr("collectionIds").any { str(it) == col.s("id") } }
                .forEach { put(ciphers, it.w("collectionIds" to it.arr("collectionIds").filter { e -> str(e) != col.s("id") })) }
            touchOrg(o.s("id")); ok()
        }
    }

    private fun str(e: Any?): String = (e as? JsonPrimitive)?.content ?: (e as? JsonObject)?.s("id") ?: ""
    private fun byEmail(e: String) = users.values.firstOrNull { it.s("email").equals(e.trim(), true) }
    private fun member(org: String, u: JsonObject) = members.values.firstOrNull { it.s("orgId") == org && it.s("userId") == u.s("id") }
    private fun inOrg(org: String) = members.values.filter { it.s("orgId") == org }.map { it.s("userId") }.filter { it.isNotEmpty() }
    private fun mayJoin(email: String) = byEmail(email) == null &&
        (invited == null || email.lowercase() in invited || members.values.any { it.i("status") == 0 && it.s("email").equals(email, true) })

    private fun touch(u: JsonObject) { put(users, u.w("revision" to tick())) }
    private fun touchOrg(org: String) = inOrg(org).forEach { users[it]?.let(::touch) }
    private fun touchItem(cipher: JsonObject) {
        val org = cipher.s("organizationId")
        if (org.isEmpty()) users[cipher.s("_owner")]?.let(::touch) else touchOrg(org)
    }

    private fun register(b: JsonObject, key: String, keys: JsonObject?): Answer {
        val email = b.s("email").trim().lowercase()
        if (email.isEmpty() || b.s("masterPasswordHash").isEmpty() || key.isEmpty()) return fail(400, "message" to "The sign-up is missing its email, hash or key.")
        if (!mayJoin(email)) return fail(400, "message" to "Registration not allowed or user already exists.")
        verify.remove(email)
        // As with a password change, masterPasswordHash is kept verbatim rather than hashed again
        // on the server as Vaultwarden does.
        put(users, obj("id" to id(), "email" to email, "name" to b.s("name").ifEmpty { email.substringBefore('@') },
            "kdf" to b.i("kdf"), "kdfIterations" to b.i("kdfIterations", 600_000), "kdfMemory" to b["kdfMemory"], "kdfParallelism" to b["kdfParallelism"],
            "hash" to b.s("masterPasswordHash"), "key" to key, "publicKey" to keys?.s("publicKey"), "privateKey" to keys?.s("encryptedPrivateKey"),
            "revision" to tick()))
        return ok(obj("object" to "register", "captchaBypassToken" to ""))
    }

    /**
     * Only grant_type, username, password and refresh_token are read here, and no second factor is
     * ever asked for. Vaultwarden also requires client_id, scope and the device fields on a
     * password grant, and asks for a second factor when the account has one.
     */
    private fun token(f: Map<String, String>): Answer {
        val bad = fail(400, "error" to "invalid_grant", "error_description" to "invalid_username_or_password",
            "ErrorModel" to mapOf("Message" to "Username or password is incorrect. Try again", "Object" to "error"))
        val u = when (f["grant_type"]) {
            "password" -> byEmail(f["username"].orEmpty())?.takeIf { it.s("hash") == f["password"] }
            "refresh_token" -> refresh[f["refresh_token"]]?.let { users[it] }
            else -> null
        } ?: return bad
        val exp = System.currentTimeMillis() + tokenMs
        val payload = obj("sub" to u.s("id"), "email" to u.s("email"), "exp" to exp / 1000).toString()
        // The token has three dot-separated parts like a JWT, but the third part is random bytes,
        // not a signature. Vaultwarden issues RS256-signed JWTs.
        val access = "stub." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + "." + random(16)
        tokens[access] = u.s("id") to exp
        val rt = f["refresh_token"] ?: random(32).also { refresh[it] = u.s("id") }
        return ok(obj("access_token" to access, "expires_in" to tokenMs / 1000, "token_type" to "Bearer", "refresh_token" to rt,
            "scope" to "api offline_access", "Key" to u.s("key"), "PrivateKey" to u["privateKey"], "Kdf" to u.i("kdf"),
            "KdfIterations" to u.i("kdfIterations"), "KdfMemory" to u["kdfMemory"], "KdfParallelism" to u["kdfParallelism"],
            "ResetMasterPassword" to false))
    }

    /** Owner's item, or a share's item in a shared folder this person may enter (all of them for a share's runners). */
    private fun access(c: JsonObject, u: JsonObject): JsonObject? {
        if (c.s("_owner") == u.s("id")) return obj("readOnly" to false)
        val m = member(c.s("organizationId"), u)?.takeIf { it.i("status") == 2 } ?: return null
        if (m.i("type") <= 1) return obj("readOnly" to false)
        val mine = m.arr("collections").mapNotNull { it as? JsonObject }.filter { g -> c.arr("collectionIds").any { str(it) == g.s("id") } }
        return mine.firstOrNull { it.s("readOnly") != "true" } ?: mine.firstOrNull()
    }
    private fun sees(c: JsonObject, u: JsonObject) = access(c, u) != null
    private fun edits(c: JsonObject, u: JsonObject) = access(c, u)?.s("readOnly") == "false"

    private val kept = setOf("id", "revisionDate", "creationDate", "lastKnownRevisionDate", "encryptedFor", "edit", "object", "_owner", "collectionIds", "organizationId")

    private fun replace(old: JsonObject, body: JsonObject, org: String, cols: Any?): JsonObject {
        val c = put(ciphers, JsonObject(body.filterKeys { it !in kept }).w("id" to old.s("id"), "creationDate" to old.s("creationDate"),
            "revisionDate" to iso(tick()), "_owner" to if (org.isEmpty()) old.s("_owner") else null,
            "organizationId" to org.ifEmpty { null }, "collectionIds" to cols))
        touchItem(old); touchItem(c); return c
    }

    private fun newCipher(body: JsonObject, u: JsonObject, org: String, cols: List<Any?>): JsonObject {
        val now = iso(tick())
        val c = put(ciphers, JsonObject(body.filterKeys { it !in kept }).w("id" to id(), "creationDate" to now, "revisionDate" to now,
            "_owner" to if (org.isEmpty()) u.s("id") else null, "organizationId" to org.ifEmpty { null }, "collectionIds" to cols))
        touchItem(c); return c
    }

    /**
     * viewPassword is always true here. Vaultwarden sets it to false for an item that is reached
     * only through shared folders that hide passwords.
     */
    private fun out(c: JsonObject, u: JsonObject) =
        JsonObject(c - "_owner").w("edit" to edits(c, u), "viewPassword" to true, "object" to "cipherDetails")

    private fun folderOut(f: JsonObject) = obj("id" to f.s("id"), "name" to f.s("name"), "revisionDate" to f.s("revisionDate"), "object" to "folder")
    private fun colOut(c: JsonObject) = obj("id" to c.s("id"), "organizationId" to c.s("orgId"), "name" to c.s("name"), "externalId" to null, "object" to "collection")
    private fun orgOut(o: JsonObject) = obj("id" to o.s("id"), "name" to o.s("name"), "billingEmail" to o.s("billingEmail"), "planType" to 0, "object" to "organization")

    private fun inviteLink(o: JsonObject, m: JsonObject) = "/#/accept-organization?" + listOf(
        "organizationId" to o.s("id"), "organizationUserId" to m.s("id"), "email" to m.s("email"),
        "organizationName" to o.s("name"), "token" to m.s("token"),
    ).joinToString("&") { "${it.first}=${java.net.URLEncoder.encode(it.second, "UTF-8")}" }

    /** Sets who may enter [col] to the members in [grants] (each `{id, readOnly, hidePasswords, manage}`). */
    private fun assign(col: JsonObject, grants: List<Any?>) {
        val by = grants.mapNotNull { it as? JsonObject }.associateBy { it.s("id") }
        for (m in members.values.filter { it.s("orgId") == col.s("orgId") }.toList()) {
            val rest = m.arr("collections").filter { str(it) != col.s("id") }
            val g = by[m.s("id")]?.w("id" to col.s("id"))
            put(members, m.w("collections" to if (g != null) rest + g else rest))
        }
    }

    private fun sync(u: JsonObject): JsonObject {
        val mine = members.values.filter { it.s("userId") == u.s("id") && it.i("status") >= 1 }
        val cols = mine.filter { it.i("status") == 2 }.flatMap { m ->
            collections.values.filter { it.s("orgId") == m.s("orgId") }.mapNotNull { col ->
                val g = if (m.i("type") <= 1) obj("readOnly" to false, "hidePasswords" to false, "manage" to true)
                        else m.arr("collections").mapNotNull { it as? JsonObject }.firstOrNull { it.s("id") == col.s("id") } ?: return@mapNotNull null
                colOut(col).w("readOnly" to (g.s("readOnly") == "true"), "hidePasswords" to (g.s("hidePasswords") == "true"),
                    "manage" to (g.s("manage") == "true"), "object" to "collectionDetails")
            }
        }
        val profile = obj("id" to u.s("id"), "name" to u.s("name"), "email" to u.s("email"), "key" to u.s("key"),
            "privateKey" to u["privateKey"], "organizations" to mine.mapNotNull { m ->
                orgs[m.s("orgId")]?.let { o ->
                    obj("id" to o.s("id"), "name" to o.s("name"), "key" to if (m.i("status") == 2) m.s("key") else null,
                        "status" to m.i("status"), "type" to m.i("type"), "organizationUserId" to m.s("id"), "enabled" to true, "object" to "profileOrganization")
                }
            }, "object" to "profile")
        // This sync answer has no sends or policies, and its domain lists are always empty.
        // Vaultwarden's sync includes sends and policies and fills globalEquivalentDomains with
        // its built-in list.
        return obj("object" to "sync", "profile" to profile,
            "folders" to folders.values.filter { it.s("userId") == u.s("id") }.map(::folderOut),
            "collections" to cols,
            "ciphers" to ciphers.values.filter { sees(it, u) }.map { out(it, u) },
            "domains" to obj("equivalentDomains" to emptyList<Any>(), "globalEquivalentDomains" to emptyList<Any>(), "object" to "domains"))
    }

    companion object {
        /** `--port=8087 --host=127.0.0.1 --state=FILE --invited=a@x,b@y --tls`: prints the address, and with --tls the pin. */
        @JvmStatic fun main(args: Array<String>) {
            val o = opts(args)
            val tls = if ("tls" in o) Tls(o["host"] ?: "127.0.0.1") else null
            val v = VaultServer(o["state"]?.let(::File), invited = o["invited"]?.split(',')?.map { it.trim().lowercase() }?.toSet())
            val web = Web(o["port"]?.toInt() ?: 8087, o["host"] ?: "127.0.0.1", tls).also { v.mount(it) }.start()
            println("vault server at ${web.base}" + (tls?.let { " (certificate SHA-256 ${it.sha256})" } ?: ""))
            Thread.currentThread().join()
        }
    }
}
