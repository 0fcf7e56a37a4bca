package org.zalvotix.vault.core

import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Talks to a Bitwarden-compatible server.
 *
 * All requests carry the `Bitwarden-Client-Version` and `Device-Type` headers.
 */
class BwClient(
    private val http: Http,
    address: String,
    /** Device identifier sent with the login request. */
    val deviceId: String = UUID.randomUUID().toString(),
    private val deviceName: String = "ElbeRia",
    private val deviceType: Int = 8,
) {
    /**
     * Whitespace and trailing slashes are removed so paths join with a single '/': "host/" becomes
     * "host".
     */
    private val base = address.trim().trimEnd('/')
    private var token: String? = null
    private var refresh: String? = null
    /**
     * Stays empty until login reads the "sub" claim. withOwner stamps whatever value it holds.
     */
    private var userId: String = ""
    private val common = mapOf(
        "Bitwarden-Client-Version" to "2025.1.0",
        "Device-Type" to "8",
    )

    /** Folder records from the last [sync]. */
    @Volatile var folders: List<JsonObject> = emptyList(); private set

    /** Organization keys from the last [sync] (org id to encrypted key). */
    @Volatile var orgKeys: List<Pair<String, String>> = emptyList(); private set

    /** Encrypted RSA private key from the profile of the last [sync]. */
    @Volatile var privateKey: String = ""; private set

    /** Organizations the user belongs to, trimmed to id, name, status, type
     *  and organizationUserId. */
    @Volatile var orgInfo: List<JsonObject> = emptyList(); private set

    /** Collections from the last [sync], trimmed to id, organizationId, name
     *  and the access flags. */
    @Volatile var collections: List<JsonObject> = emptyList(); private set

    /** The profile id from the last [sync], or the signed-in user's id when
     *  the profile carries none. */
    @Volatile var profileId: String = ""; private set

    /** The account's equivalent-domain sets from the last [sync]: the user's
     *  own sets, the server's global sets, and the global sets marked
     *  excluded. */
    @Volatile var syncDomains: SyncDomains = SyncDomains(emptyList(), emptyList(), emptyList()); private set
    class SyncDomains(
        /** equivalentDomains — the user's own sets, each a list of hosts. */
        val custom: List<Set<String>>,
        /** globalEquivalentDomains not "excluded". */
        val global: List<Set<String>>,
        /** globalEquivalentDomains "excluded": true. */
        val excluded: List<Set<String>>,
    )

    /**
     * Adds or overwrites "encryptedFor" with the signed-in user's id; the other keys pass through
     * untouched.
     */
    private fun withOwner(c: JsonObject): JsonObject =
        JsonObject(c + ("encryptedFor" to JsonPrimitive(userId)))

    private fun auth(): Map<String, String> =
        common + (token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap())

    /** Every request that carries the login token goes through here: on a 401
     *  the session is renewed once and the request repeated. */
    private fun authed(method: String, url: String, body: String? = null): Reply {
        // Only one retry: a second 401 after renewal is returned as it is, and the body is sent
        // again unchanged. When renewal fails, the caller gets the original 401 reply rather than
        // an exception.
        val r = http.request(method, url, body, auth())
        // Without a refresh token (before login, or after changePassword) a 401 goes straight back
        // to the caller.
        if (r.code != 401 || refresh == null) return r
        if (!renew()) return r
        return http.request(method, url, body, auth())
    }

    /** Swap the refresh grant at the token endpoint for a fresh access token.
     *  Synchronized so concurrent renewals do not overlap. */
    private fun renew(): Boolean = synchronized(this) {
        // The refresh token is read inside the lock, so a renewal that waited for another one
        // sends the token that renewal stored.
        val rt = refresh ?: return false
        val form = "grant_type=refresh_token&client_id=web&refresh_token=" +
            URLEncoder.encode(rt, "UTF-8")
        // A network failure here reports false instead of throwing, so authed hands back the
        // original 401.
        val r = try {
            http.request("POST", "$base/identity/connect/token", form, common, true)
        } catch (_: Exception) {
            return false
        }
        if (!r.ok) return false
        val o = try {
            json(r.body)
        } catch (_: Exception) {
            return false
        }
        val t = o["access_token"]?.jsonPrimitive?.content ?: return false
        token = t
        // The refresh token is replaced only when the server sends a new one; otherwise the old
        // one is kept for the next renewal.
        o["refresh_token"]?.jsonPrimitive?.content?.let { refresh = it }
        true
    }

    /**
     * Never throws. Malformed text or any non-object JSON gives an empty object, so callers see
     * missing keys instead. In login, that surfaces as "no token".
     */
    private fun json(s: String): JsonObject =
        try {
            Json.parseToJsonElement(s) as? JsonObject ?: JsonObject(emptyMap())
        } catch (_: Exception) {
            JsonObject(emptyMap())
        }

    /**
     * The server's body is cut to its first 200 characters in the message.
     */
    private fun Reply.refuse(what: String): Nothing =
        throw ServerRefused(code, "$what: $code ${body.take(200)}")

    /**
     * Only 5xx throws. Any other status falls through, so callers still check ok themselves. It
     * runs before refuse so that a 5xx becomes GatewayDown, not ServerRefused.
     */
    private fun Reply.gatewayDown(what: String) {
        if (code in 500..599) throw GatewayDown(code, "$what: the server is not answering ($code)")
    }

    // Servers vary casing between endpoints; read both.
    private fun kdfInt(o: JsonObject, k: String): Int? =
        (o[k] ?: o[k.replaceFirstChar { c -> c.uppercase() }])?.jsonPrimitive?.intOrNull

    /**
     * Defaults when a key is absent: type 0, 600 000 iterations, memory and parallelism 0.
     * prelogin passes "kdfIterations", so both casings match. login passes "KdfIterations", which
     * capitalising leaves unchanged, so only that form is read.
     */
    private fun kdfOf(o: JsonObject, iterKey: String): Kdf = Kdf(
        type = kdfInt(o, "kdf") ?: 0,
        iterations = kdfInt(o, iterKey) ?: DEFAULT_ITERATIONS,
        memoryMiB = kdfInt(o, "kdfMemory") ?: 0,
        parallelism = kdfInt(o, "kdfParallelism") ?: 0,
    )

    /** The account's KDF settings — type, iteration count, Argon2 memory and
     *  parallelism. */
    fun prelogin(email: String): Kdf {
        val body = buildJsonObject { put("email", email) }.toString()
        val r = http.request("POST", "$base/identity/accounts/prelogin", body)
        r.gatewayDown("prelogin")
        if (!r.ok) r.refuse("prelogin")
        // Newer servers answer with capitalised keys; read both.
        return kdfOf(json(r.body), "kdfIterations")
    }

    /** Build the signup request body without contacting the server. */
    fun prepareSignup(email: String, password: String, kdf: Kdf): String {
        // Each call generates a fresh user key and RSA pair. The body built here and a later
        // register call therefore carry different keys.
        val master = BwCrypto.masterKey(password, email, kdf)
        val userKey = BwCrypto.newUserKey()
        val (publicKey, privateKeyEncrypted) = BwCrypto.newRsaKeys(userKey)
        val keysJson = buildJsonObject {
            put("publicKey", publicKey)
            put("encryptedPrivateKey", privateKeyEncrypted)
        }
        return JsonObject(
            signupCommon(email, master, password, kdf) + mapOf(
                "userSymmetricKey" to JsonPrimitive(BwCrypto.wrapUserKey(userKey, master)),
                "userAsymmetricKeys" to keysJson,
            )
        ).toString()
    }

    private fun signupCommon(email: String, master: ByteArray, password: String, kdf: Kdf): JsonObject =
        buildJsonObject {
            put("email", email)
            put("masterPasswordHash", BwCrypto.loginHash(master, password))
            put("masterPasswordHint", JsonNull)
            put("kdf", kdf.type)
            put("kdfIterations", kdf.iterations)
            // Memory and parallelism are sent only for type 1; every other type sends them as JSON
            // null.
            if (kdf.type == 1) {
                put("kdfMemory", kdf.memoryMiB)
                put("kdfParallelism", kdf.parallelism)
            } else {
                put("kdfMemory", JsonNull)
                put("kdfParallelism", JsonNull)
            }
        }

    /** Create an account and return the vault key it was created with. */
    fun register(email: String, password: String, kdf: Kdf): UserKey {
        val master = BwCrypto.masterKey(password, email, kdf)
        val userKey = BwCrypto.newUserKey()
        val (publicKey, privateKeyEncrypted) = BwCrypto.newRsaKeys(userKey)
        val keysJson = buildJsonObject {
            put("publicKey", publicKey)
            put("encryptedPrivateKey", privateKeyEncrypted)
        }

        val signup = signupCommon(email, master, password, kdf)

        // Request a verification token first; on servers that do not do that,
        // this endpoint is absent and we fall back to the old register call.
        val tokenReply = http.request(
            "POST",
            "$base/identity/accounts/register/send-verification-email",
            buildJsonObject {
                put("email", email)
                put("name", "ElbeRia")
                put("receiveMarketingEmails", false)
            }.toString(),
        )
        // The token may come back as a quoted JSON string, so the quotes are stripped. On failure
        // an empty token is used.
        val emailToken = if (tokenReply.ok) tokenReply.body.trim().trim('"') else ""

        val finish = JsonObject(
            signup + mapOf(
                "userSymmetricKey" to JsonPrimitive(BwCrypto.wrapUserKey(userKey, master)),
                "userAsymmetricKeys" to keysJson,
                "emailVerificationToken" to JsonPrimitive(emailToken),
            )
        )
        // A 404/405 from the send means the server lacks the new endpoints,
        // so the finish call is skipped.
        var r: Reply = if (tokenReply.code != 404 && tokenReply.code != 405) {
            http.request("POST", "$base/identity/accounts/register/finish", finish.toString())
        } else tokenReply
        // Both a send and a finish answering 404/405 lead here.
        if (r.code == 404 || r.code == 405) {
            val legacy = JsonObject(
                signup + mapOf(
                    "name" to JsonPrimitive("ElbeRia"),
                    "key" to JsonPrimitive(BwCrypto.wrapUserKey(userKey, master)),
                    "keys" to keysJson,
                )
            )
            r = http.request("POST", "$base/identity/accounts/register", legacy.toString())
            // The same legacy body is tried once more under /api.
            if (r.code == 404 || r.code == 405) {
                r = http.request("POST", "$base/api/accounts/register", legacy.toString())
            }
        }
        // Only the last reply tried decides success.
        if (!r.ok) r.refuse("register")
        // Returned unwrapped; the server only ever receives it wrapped under the master key.
        return userKey
    }

    fun login(email: String, masterKey: ByteArray, password: String, twoStepCode: String? = null): LoginAnswer {
        fun u(s: String) = URLEncoder.encode(s, "UTF-8")
        // The code is trimmed; the provider is fixed at 0 and "remember" is off.
        val twoStep = twoStepCode?.let {
            "&twoFactorToken=${u(it.trim())}&twoFactorProvider=0&twoFactorRemember=0"
        } ?: ""
        // The login hash is URL-encoded because its Base64 form can contain '+', '/' and '='.
        val form = "grant_type=password&username=${u(email)}" +
            "&password=${u(BwCrypto.loginHash(masterKey, password))}" +
            "&scope=${u("api offline_access")}&client_id=web" +
            "&deviceType=$deviceType&deviceIdentifier=${u(deviceId)}&deviceName=${u(deviceName)}$twoStep"
        // The email travels as unpadded base64url of its bytes: "a@b" becomes "YUBi".
        val auth = common + mapOf(
            "Auth-Email" to Base64.getUrlEncoder().withoutPadding()
                .encodeToString(email.toByteArray()),
        )
        val r = http.request("POST", "$base/identity/connect/token", form, auth, true)
        r.gatewayDown("login")
        // Providers are read in either casing. Entries may be numbers or numeric strings, and
        // non-numeric ones are dropped. Without such an array the rejection is reported as a plain
        // refusal.
        if (!r.ok) {
            // A second factor is the one rejection we can act on: name the
            // providers so the caller can ask for a code instead of failing.
            val providers = json(r.body)["TwoFactorProviders"] ?: json(r.body)["twoFactorProviders"]
            (providers as? JsonArray)?.let { arr ->
                throw TwoFactorRequired(arr.mapNotNull { it.jsonPrimitive.intOrNull ?: it.jsonPrimitive.contentOrNull?.toIntOrNull() })
            }
            r.refuse("login")
        }
        val o = json(r.body)
        token = o["access_token"]?.jsonPrimitive?.content
            ?: throw ServerRefused(r.code, "login: no token")
        // Kept so an expired access token can be renewed.
        refresh = o["refresh_token"]?.jsonPrimitive?.content
        // The token's payload is its second dot-separated segment, decoded as base64url; Java's
        // decoder accepts the missing padding. Fewer than two segments or bad base64 leaves userId
        // empty.
        userId = try {
            val payload = token!!.split('.')[1]
            val claims = json(String(Base64.getUrlDecoder().decode(payload)))
            claims["sub"]?.jsonPrimitive?.content ?: ""
        } catch (_: Exception) {
            ""
        }
        // The key is read in either casing; its absence fails the login even though a token was
        // already stored.
        val key = (o["Key"] ?: o["key"])?.jsonPrimitive?.content
            ?: throw ServerRefused(r.code, "login: no key")
        // The token response also carries the account's KDF settings.
        return LoginAnswer(token!!, key, kdfOf(o, "KdfIterations"))
    }

    fun revisionDate(): Long? {
        val r = authed("GET", "$base/api/accounts/revision-date")
        if (!r.ok) r.refuse("revision")
        // The value may arrive wrapped in quotes; accept both.
        val body = r.body.trim().trim('"')
        // Null when the body is not a whole number.
        return body.toLongOrNull()
    }

    /**
     * Keeps only the named keys, stored under the name as given. For example,
     * {"Id":"x","Name":"n"} slimmed to id, name and status gives {"id":"x","name":"n"}; absent
     * keys are left out.
     */
    private fun slim(j: JsonObject, vararg names: String): JsonObject =
        JsonObject(names.mapNotNull { n ->
            (j[n] ?: j[n.replaceFirstChar { c -> c.uppercase() }])?.let { n to it }
        }.toMap())

    /**
     * Every property is reassigned on each call, and missing sections become empty. They are
     * written one by one, so a reader during a sync may see a mixture of old and new values.
     */
    fun sync(): List<JsonObject> {
        val r = authed("GET", "$base/api/sync")
        if (!r.ok) r.refuse("sync")
        val o = json(r.body)
        folders = ((o["folders"] ?: o["Folders"]) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        val profile = (o["profile"] ?: o["Profile"]) as? JsonObject
        // Casing varies across servers; read both.
        fun str(j: JsonObject?, n: String) =
            (j?.let { it[n] ?: it[n.replaceFirstChar { c -> c.uppercase() }] } as? JsonPrimitive)
                ?.takeIf { it.isString }?.content.orEmpty()
        privateKey = str(profile, "privateKey")
        // Equivalent-domain sets; global sets marked excluded are kept apart.
        val eq = o["domains"] ?: o["Domains"]
        // Returns null when "domains" is not an object.
        fun domList(name: String): List<Set<String>>? =
            (domainPick((eq as? JsonObject) ?: return null, name) as? JsonArray)
                ?.map { e -> domainNames(e) }
                ?.filter { it.size > 1 } // a one-domain "set" links nothing
        val custom = domList("equivalentDomains").orEmpty()
        val globals = ((eq as? JsonObject)
            ?.let { domainPick(it, "globalEquivalentDomains") } as? JsonArray)
            ?.mapNotNull { it as? JsonObject }.orEmpty()
        // Global sets need at least two hosts to link anything. Excluded sets are kept with even
        // one host, since each host in them is still marked.
        syncDomains = SyncDomains(
            custom,
            globals.filter { !domainFlag(it) }.map { domainDoms(it) }.filter { it.size > 1 },
            globals.filter { domainFlag(it) }.map { domainDoms(it) }.filter { it.isNotEmpty() },
        )
        // Organizations without an id are skipped; a missing key is stored as "".
        orgKeys = (profile?.let { it["organizations"] ?: it["Organizations"] } as? JsonArray)
            ?.mapNotNull { el -> val j = el as? JsonObject ?: return@mapNotNull null; str(j, "id").takeIf { it.isNotEmpty() }?.to(str(j, "key")) }
            .orEmpty()
        // Organization details, from "organizationsNew" where the server has
        // it, otherwise from "organizations".
        orgInfo = (profile?.let {
            // "organizationsNew" wins whenever present, even if empty.
            it["organizationsNew"] ?: it["OrganizationsNew"] ?: it["organizations"] ?: it["Organizations"]
        } as? JsonArray)
            ?.mapNotNull { el -> val j = el as? JsonObject ?: return@mapNotNull null; slim(j, "id", "name", "status", "type", "organizationUserId") }
            .orEmpty()
        collections = ((o["collections"] ?: o["Collections"]) as? JsonArray)
            ?.mapNotNull { el -> val j = el as? JsonObject ?: return@mapNotNull null; slim(j, "id", "organizationId", "name", "readOnly", "hidePasswords", "manage") }
            .orEmpty()
        // Falls back to the id taken from the token at login.
        profileId = str(profile, "id").ifEmpty { userId }
        return ((o["ciphers"] ?: o["Ciphers"]) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
    }

    /** Rename a folder to the already encrypted [encName]. Returns the
     *  folder record the server answers with. */
    fun renameFolder(id: String, encName: String): JsonObject {
        val r = authed("PUT", "$base/api/folders/$id",
            buildJsonObject { put("name", encName) }.toString())
        r.gatewayDown("folder")
        if (!r.ok) r.refuse("folder")
        return json(r.body)
    }

    fun deleteFolder(id: String) {
        val r = authed("DELETE", "$base/api/folders/$id")
        r.gatewayDown("folder")
        // A 404 counts as success, so deleting an already deleted folder does not throw.
        if (!r.ok && r.code != 404) r.refuse("folder")
    }

    fun createFolder(encName: String): JsonObject {
        val r = authed("POST", "$base/api/folders",
            buildJsonObject { put("name", encName) }.toString())
        r.gatewayDown("folder")
        if (!r.ok) r.refuse("folder")
        return json(r.body)
    }

    fun get(id: String): JsonObject? {
        val r = authed("GET", "$base/api/ciphers/$id")
        // No gatewayDown here, so a 5xx arrives as ServerRefused.
        if (r.code == 404) return null
        if (!r.ok) r.refuse("get")
        return json(r.body)
    }

    fun create(cipher: JsonObject): JsonObject {
        val r = authed("POST", "$base/api/ciphers", withOwner(cipher).toString())
        if (!r.ok) r.refuse("create")
        return json(r.body)
    }

    fun update(id: String, cipher: JsonObject, lastKnown: String?): JsonObject {
        // lastKnownRevisionDate is added only when non-empty.
        val body = withOwner(if (lastKnown.isNullOrEmpty()) cipher else
            JsonObject(cipher + ("lastKnownRevisionDate" to JsonPrimitive(lastKnown)))
        )
        val r = authed("PUT", "$base/api/ciphers/$id", body.toString())
        if (!r.ok) r.refuse("update")
        return json(r.body)
    }

    fun delete(id: String) {
        val r = authed("DELETE", "$base/api/ciphers/$id")
        if (!r.ok && r.code != 404) r.refuse("delete")
    }

    /** Delete many items in one request; returns whether the server accepted it. */
    fun deleteMany(ids: List<String>): Boolean {
        // A 5xx throws; any other failure is reported as false instead of throwing.
        val r = authed("POST", "$base/api/ciphers/delete",
            buildJsonObject { put("ids", JsonArray(ids.map { JsonPrimitive(it) })) }.toString())
        r.gatewayDown("delete")
        return r.ok
    }

    // ─── Organizations (shared secrets) ────────────────────────────────────

    /** One request, errors mapped the way every organization call maps them. */
    private fun send(method: String, path: String, body: JsonElement?, what: String): Reply {
        // The path is relative to /api. Every non-2xx reply throws, so callers only ever see
        // successful replies.
        val r = authed(method, "$base/api/$path", body?.toString())
        r.gatewayDown(what)
        if (!r.ok) r.refuse(what)
        return r
    }

    /** Read a `{"data": [...]}` list response. */
    private fun list(r: Reply): List<JsonObject> {
        val o = json(r.body)
        return ((o["data"] ?: o["Data"]) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
    }

    /** Create an organization from already encrypted values and return the
     *  server's record. */
    fun createOrganization(
        name: String,
        billingEmail: String,
        firstCollectionEnc: String,
        keyForMe: String,
        publicKey: String,
        privateKeyEnc: String,
    ): JsonObject {
        val body = buildJsonObject {
            put("name", name)
            put("billingEmail", billingEmail)
            put("collectionName", firstCollectionEnc)
            put("key", keyForMe)
            put("planType", 0)
            put("keys", buildJsonObject {
                put("publicKey", publicKey)
                put("encryptedPrivateKey", privateKeyEnc)
            })
        }
        return json(send("POST", "organizations", body, "make the share").body)
    }

    /** Rename an organization and set its billing email. */
    fun renameOrganization(orgId: String, name: String, billingEmail: String) {
        send("PUT", "organizations/$orgId", buildJsonObject {
            put("name", name)
            put("billingEmail", billingEmail)
        }, "rename the share")
    }

    fun members(orgId: String): List<JsonObject> =
        list(send("GET", "organizations/$orgId/users?includeCollections=true", null, "members"))

    /** [collections] are the ids of the collections the invitee gets access to. */
    fun invite(orgId: String, email: String, collections: List<String>) {
        val body = buildJsonObject {
            put("emails", JsonArray(listOf(JsonPrimitive(email))))
            put("groups", JsonArray(emptyList()))
            put("type", 2)
            put("accessAll", false)
            put("collections", JsonArray(collections.map { colAccess(it) }))
        }
        send("POST", "organizations/$orgId/users/invite", body, "invite")
    }

    /** The per-collection grant record the invite and collection endpoints share. */
    private fun colAccess(id: String): JsonObject = buildJsonObject {
        put("id", id)
        put("readOnly", false)
        put("hidePasswords", false)
        put("manage", false)
    }

    fun acceptInvite(orgId: String, memberId: String, token: String) {
        send("POST", "organizations/$orgId/users/$memberId/accept",
            buildJsonObject { put("token", token) }, "accept")
    }

    /** A user's public RSA key — to seal the organization key for them. */
    fun publicKey(userId: String): String {
        val o = json(send("GET", "users/$userId/public-key", null, "public key").body)
        // Casing varies across servers; read both.
        return ((o["publicKey"] ?: o["PublicKey"]) as? JsonPrimitive)?.contentOrNull.orEmpty()
    }

    fun confirm(orgId: String, memberId: String, keyForThem: String) {
        send("POST", "organizations/$orgId/users/$memberId/confirm",
            buildJsonObject { put("key", keyForThem) }, "confirm")
    }

    fun removeMember(orgId: String, memberId: String) {
        val r = authed("DELETE", "$base/api/organizations/$orgId/users/$memberId")
        r.gatewayDown("remove")
        // A 404 counts as already removed.
        if (!r.ok && r.code != 404) r.refuse("remove")
    }

    fun leave(orgId: String) {
        send("POST", "organizations/$orgId/leave", null, "leave")
    }

    /** Delete an entire organization; the request carries the caller's
     *  master password hash. */
    fun deleteOrganization(orgId: String, passwordHash: String) {
        send("DELETE", "organizations/$orgId", buildJsonObject {
            put("masterPasswordHash", passwordHash)
        }, "delete the share")
    }

    /** Shared folders (collections) of an organization. */
    fun orgCollections(orgId: String): List<JsonObject> =
        list(send("GET", "organizations/$orgId/collections", null, "shared folders"))

    /** Create a shared folder with the already encrypted [nameEnc];
     *  [memberIds] are who can enter it. */
    fun createCollection(orgId: String, nameEnc: String, memberIds: List<String>): JsonObject {
        val body = buildJsonObject {
            put("name", nameEnc)
            put("groups", JsonArray(emptyList()))
            // Member ids go through the same grant shape, so every listed member gets the same
            // unrestricted access.
            put("users", JsonArray(memberIds.map { colAccess(it) }))
        }
        return json(send("POST", "organizations/$orgId/collections", body,
            "make the shared folder").body)
    }

    /** Rename a shared folder and/or change who can enter it. */
    fun updateCollection(orgId: String, colId: String, nameEnc: String, memberIds: List<String>) {
        val body = buildJsonObject {
            put("name", nameEnc)
            put("groups", JsonArray(emptyList()))
            put("users", JsonArray(memberIds.map { colAccess(it) }))
        }
        send("PUT", "organizations/$orgId/collections/$colId", body, "shared folder")
    }

    fun deleteCollection(orgId: String, colId: String) {
        val r = authed("DELETE", "$base/api/organizations/$orgId/collections/$colId")
        r.gatewayDown("shared folder")
        // A 404 counts as already deleted.
        if (!r.ok && r.code != 404) r.refuse("shared folder")
    }

    /** Move an existing personal item into organization collections. */
    fun shareCipher(id: String, cipher: JsonObject, collectionIds: List<String>): JsonObject {
        val body = buildJsonObject {
            put("cipher", withOwner(cipher))
            put("collectionIds", JsonArray(collectionIds.map { JsonPrimitive(it) }))
        }
        return json(send("PUT", "ciphers/$id/share", body, "share").body)
    }

    /** Create a brand-NEW secret directly inside organization collections. */
    fun createShared(cipher: JsonObject, collectionIds: List<String>): JsonObject {
        val body = buildJsonObject {
            put("cipher", withOwner(cipher))
            put("collectionIds", JsonArray(collectionIds.map { JsonPrimitive(it) }))
        }
        return json(send("POST", "ciphers/create", body, "share").body)
    }

    fun setCollections(id: String, collectionIds: List<String>) {
        send("PUT", "ciphers/$id/collections_v2",
            buildJsonObject { put("collectionIds", JsonArray(collectionIds.map { JsonPrimitive(it) })) },
            "shared folder")
    }

    /** Change the master password: the old login hash proves the current
     *  password, and the user key is re-wrapped under the new master key.
     *  The session tokens are dropped afterwards. */
    fun changePassword(
        email: String,
        oldPassword: String,
        oldKdf: Kdf,
        newPassword: String,
        newKdf: Kdf,
        userKey: UserKey,
    ) {
        // The old master key proves the current password; the new one re-wraps the user key.
        val oldMaster = BwCrypto.masterKey(oldPassword, email, oldKdf)
        val newMaster = BwCrypto.masterKey(newPassword, email, newKdf)
        val body = buildJsonObject {
            put("masterPasswordHash", BwCrypto.loginHash(oldMaster, oldPassword))
            put("newMasterPasswordHash", BwCrypto.loginHash(newMaster, newPassword))
            put("masterPasswordHint", JsonNull)
            put("key", BwCrypto.wrapUserKey(userKey, newMaster))
            // New key settings go to the kdf endpoint, which stores them with the new hash and key.
            if (newKdf != oldKdf) {
                put("kdf", newKdf.type); put("kdfIterations", newKdf.iterations)
                put("kdfMemory", newKdf.memoryMiB.takeIf { newKdf.type == 1 })
                put("kdfParallelism", newKdf.parallelism.takeIf { newKdf.type == 1 })
            }
        }.toString()
        // No gatewayDown here, so a 5xx arrives as ServerRefused.
        val r = authed("POST", "$base/api/accounts/${if (newKdf == oldKdf) "password" else "kdf"}", body)
        if (!r.ok) r.refuse("change password")
        // Cleared only after success. Later calls carry no Authorization header and cannot renew,
        // so the caller must log in again.
        token = null; refresh = null
    }

    /**
     * For example, domainNames on [" A.com ", "a.com", 5] gives {"a.com"}: trimmed, lowercased,
     * duplicates merged and non-strings dropped.
     */
    companion object {
        // Casing varies across servers; read both.
        private fun domainPick(d: JsonObject, name: String): JsonElement? =
            d[name] ?: d[name.replaceFirstChar { it.uppercase() }]

        /** The domain names inside one set. A set arrives as an array of host
         *  strings; each is trimmed and lowercased, anything else is skipped. */
        private fun domainNames(e: JsonElement?): Set<String> =
            (e as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                    ?.trim()?.lowercase()?.takeIf { s -> s.isNotEmpty() }
            }?.toSet() ?: emptySet()

        /** The "excluded" flag of one global set — absent means enabled. */
        private fun domainFlag(g: JsonObject): Boolean =
            ((g["excluded"] ?: g["Excluded"]) as? JsonPrimitive)?.booleanOrNull == true

        /** The domains one global entry lists (no exclusion awareness). */
        private fun domainDoms(g: JsonObject): Set<String> =
            domainNames(g["domains"] ?: g["Domains"])
    }
}
