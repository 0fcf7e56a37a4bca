/*
 * Seals and opens a one-line connector file that holds a list of servers, a map of removed ids
 * with stamps, and an optional recovery wrap. seal turns ConnectorData into JSON with toJson or
 * toJson3 and encrypts it with AES-GCM under a data key. It then wraps that data key under a
 * PBKDF2 key derived from the password, and binds the six header words to the body as associated
 * data. open, openWithRecovery and openWithDataKey all pass through openNew and differ only in how
 * they produce the data key; LVCONN1 lines go to openOld instead. Every failure is reported as
 * DAMAGED or WRONG_MAIN rather than thrown.
 */
package org.zalvotix.vault.core

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The connector file: a complete list of connections in one sealed,
 * base64 line.
 *
 * Format: LVCONN2 (or LVCONN3) pbkdf2-<rounds> <salt> <wrap-iv> <wrapped-key>
 *         <recovery> <data-iv> <sealed-json>
 *
 * The data key encrypts the JSON; the key behind the password wraps
 * that data key, so the recovery key can take the file without the
 * password. "-" stands where none was made.
 */
class ConnectorFile(private val iterations: Int = DEFAULT_ITERATIONS) {

    companion object {
        const val TAG1 = "LVCONN1"
        const val TAG2 = "LVCONN2"
        const val TAG3 = "LVCONN3"
        /**
         * Fixed associated data for the key wrap: a wrapped key made under it fails GCM
         * authentication if it is decrypted with any other associated data, such as a body's
         * header text.
         */
        private val WRAP_AAD = "LVCONN2-key".toByteArray(Charsets.UTF_8)

        /**
         * The key for backupName is "name"; copyFromJson reads that same key back.
         */
        internal fun copyToJson(c: CopyEndpoint) = buildJsonObject {
            put("address", c.address)
            put("port", c.port)
            put("certSha256", c.certSha256)
            put("name", c.backupName)
            put("id", c.id)
            put("app", c.app)
        }

        /**
         * address, port and certSha256 are required, and a missing or mistyped one makes
         * runCatching return null, so copiesOf drops that endpoint. Missing name, id or app get
         * fixed defaults.
         */
        internal fun copyFromJson(c: JsonObject): CopyEndpoint? = runCatching {
            CopyEndpoint(
                address = c["address"]!!.jsonPrimitive.content,
                port = c["port"]!!.jsonPrimitive.int,
                certSha256 = c["certSha256"]!!.jsonPrimitive.content,
                backupName = c["name"]?.jsonPrimitive?.contentOrNull ?: "LibreBackup",
                id = c["id"]?.jsonPrimitive?.contentOrNull ?: "",
                app = c["app"]?.jsonPrimitive?.contentOrNull ?: "elberia",
            )
        }.getOrNull()

        /** True when the text looks like a connector file. */
        fun looksLike(text: String): Boolean {
            // Splitting on single spaces means a doubled space yields an empty word, which the
            // isNotEmpty check rejects. For example, eight non-empty words starting with LVCONN3
            // pass, while "LVCONN1 a b" (three words) fails. Neither the pbkdf2 prefix nor the
            // base64 is checked here.
            val w = text.trim().split(' ')
            return ((w.size == 4 && w[0] == TAG1) || (w.size == 8 && (w[0] == TAG2 || w[0] == TAG3))) && w.drop(1).all { it.isNotEmpty() }
        }
    }

    /**
     * Used only by openOld; it turns the password into an AES key through PBKDF2 over the given
     * salt, by default with this instance's iteration count.
     */
    private fun key(main: String, salt: ByteArray, rounds: Int = iterations) =
        SecretKeySpec(
            BwCrypto.pbkdf2(main.toByteArray(Charsets.UTF_8), salt, rounds),
            "AES",
        )

    /**
     * Uses a 128-bit tag. In decrypt mode doFinal throws when the key, IV, input or associated
     * data do not match, and each caller catches that.
     */
    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, input: ByteArray, aad: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(aad)
            doFinal(input)
        }

    /**
     * Full form, marked v 1. Optional fields are written only when non-null, and cert only when
     * non-blank.
     */
    fun toJson(d: ConnectorData): String = buildJsonObject {
        put("v", 1)
        put("servers", JsonArray(d.servers.map { s ->
            buildJsonObject {
                put("id", s.id)
                put("name", s.name)
                put("addresses", JsonArray(s.addresses.map { JsonPrimitive(it) }))
                put("email", s.email)
                s.password?.let { put("password", it) }
                s.next?.let { put("next", it) }
                put("separate", s.separate)
                put("at", s.at)
                s.linkId?.let { put("link", it) }
                if (s.cert.isNotBlank()) put("cert", s.cert)
                // The first copy is also written alone under "copy", which copiesOf falls back to
                // when "copies" is absent.
                s.copies.firstOrNull()?.let { put("copy", copyToJson(it)) }
                if (s.copies.isNotEmpty()) put("copies", JsonArray(s.copies.map(::copyToJson)))
                s.sid?.let { put("sid", it) }
            }
        }))
        // Each removed id maps to its long stamp.
        put("gone", buildJsonObject { d.gone.forEach { (id, at) -> put(id, at) } })
        d.recovery?.let { r ->
            put("recovery", buildJsonObject {
                put("dk", r.dk)
                put("wrap", r.wrap)
                put("at", r.at)
            })
        }
    }.toString()

    /** Version 3 holds only what connects to a point. */
    fun toJson3(d: ConnectorData): String = buildJsonObject {
        // Marked v 2 even though it is the body of an LVCONN3 file. Name, addresses, email, cert,
        // copies and link are left out, and the id is written as "acct", which is how fromJson
        // spots this slim shape.
        put("v", 2)
        put("servers", JsonArray(d.servers.map { s ->
            buildJsonObject {
                s.sid?.let { put("sid", it) }
                put("acct", s.id)
                s.password?.let { put("password", it) }
                s.next?.let { put("next", it) }
                put("separate", s.separate)
                put("at", s.at)
            }
        }))
        put("gone", buildJsonObject { d.gone.forEach { (id, at) -> put(id, at) } })
        d.recovery?.let { r ->
            put("recovery", buildJsonObject {
                put("dk", r.dk)
                put("wrap", r.wrap)
                put("at", r.at)
            })
        }
    }.toString()

    private fun endpointOf(c: JsonObject): CopyEndpoint? = copyFromJson(c)
        /** The points of an object, reading a list where there is one and a lone point where there is not. */
    private fun copiesOf(o: JsonObject): List<CopyEndpoint> =
        (o["copies"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(::endpointOf) }
            ?: listOfNotNull((o["copy"] as? JsonObject)?.let(::endpointOf))

    /**
     * The "v" field is not read; the shape is chosen per server instead. Malformed JSON or a
     * missing required field throws, and the open paths turn that into DAMAGED.
     */
    fun fromJson(t: String): ConnectorData {
        val root = Json.parseToJsonElement(t).jsonObject
        val servers = root["servers"]!!.jsonArray.map { e ->
            val o = e.jsonObject
            // A version-3 endpoint carries only what connects to a point: its number,
            // its password, where it goes next, and its stamps. The rest is read as
            // empty.
            if (o["id"] == null && o["acct"] != null) {
                // A slim entry comes back with an empty name and address list, a fixed email, no
                // copies, and bare set to true.
                ConnServer(
                    id = o["acct"]!!.jsonPrimitive.content,
                    name = "",
                    addresses = emptyList(),
                    email = "vault@elberia.invalid",
                    password = o["password"]?.jsonPrimitive?.contentOrNull,
                    next = o["next"]?.jsonPrimitive?.contentOrNull,
                    separate = o["separate"]?.jsonPrimitive?.booleanOrNull ?: false,
                    at = o["at"]?.jsonPrimitive?.longOrNull ?: 0L,
                    sid = o["sid"]?.jsonPrimitive?.contentOrNull,
                    bare = true,
                )
            } else
            ConnServer(
                id = o["id"]!!.jsonPrimitive.content,
                name = o["name"]!!.jsonPrimitive.content,
                addresses = o["addresses"]!!.jsonArray.map { it.jsonPrimitive.content },
                email = o["email"]!!.jsonPrimitive.content,
                password = o["password"]?.jsonPrimitive?.contentOrNull,
                next = o["next"]?.jsonPrimitive?.contentOrNull,
                separate = o["separate"]?.jsonPrimitive?.booleanOrNull ?: false,
                at = o["at"]?.jsonPrimitive?.longOrNull ?: 0L,
                copies = copiesOf(o),
                linkId = o["link"]?.jsonPrimitive?.contentOrNull,
                cert = o["cert"]?.jsonPrimitive?.contentOrNull ?: "",
                sid = o["sid"]?.jsonPrimitive?.contentOrNull,
            )
        }
        // Every value in "gone" must be a numeric primitive, or the whole read throws.
        val gone = root["gone"]?.jsonObject?.mapValues { it.value.jsonPrimitive.long } ?: emptyMap()
        // A recovery entry that is not an object is ignored; inside an object, dk and wrap are
        // required and a missing at becomes 0.
        val recovery = (root["recovery"] as? JsonObject)?.let {
            RecoveryWrap(
                it["dk"]!!.jsonPrimitive.content,
                it["wrap"]!!.jsonPrimitive.content,
                it["at"]?.jsonPrimitive?.longOrNull ?: 0L,
            )
        }
        return ConnectorData(servers, gone, recovery)
    }

    /**
     * Seal a connector file. [recovery] is a key behind which the
     * data key is also wrapped (or null if none was made).
     */
    fun seal(d: ConnectorData, main: String, dk: ByteArray? = null, recovery: String? = null, v3: Boolean = false): String {
        // Passing in the dk from an earlier open keeps the same data key across reseals; otherwise
        // a fresh 32-byte key is made. The salt and both IVs are new on every seal.
        val dataKey = dk ?: BwCrypto.random(32)
        val salt = BwCrypto.random(16)
        val wrapIv = BwCrypto.random(12)
        Sealed.derivations.incrementAndGet()
        // The key-encrypting key comes from the password and new salt, with this instance's round
        // count, which is also written into the header.
        val kek = BwCrypto.pbkdf2(main.toByteArray(Charsets.UTF_8), salt, iterations)
        val wrapped = gcm(Cipher.ENCRYPT_MODE, kek, wrapIv, dataKey, WRAP_AAD)
        val tag = if (v3) TAG3 else TAG2
        // Six words joined by single spaces. The recovery string is written as is, or "-" when
        // null, so it must contain no spaces; otherwise the line no longer splits into eight words
        // and both looksLike and openNew reject it.
        val head = listOf(tag, "pbkdf2-$iterations", BwCrypto.b64(salt),
            BwCrypto.b64(wrapIv), BwCrypto.b64(wrapped), recovery ?: "-").joinToString(" ")
        val iv = BwCrypto.random(12)
        // The header text is the associated data, so any change to the tag, rounds, salt, wrap or
        // recovery word makes the body fail to decrypt.
        val body = gcm(Cipher.ENCRYPT_MODE, dataKey, iv,
            (if (v3) toJson3(d) else toJson(d)).toByteArray(Charsets.UTF_8),
            head.toByteArray(Charsets.UTF_8))
        return "$head ${BwCrypto.b64(iv)} ${BwCrypto.b64(body)}"
    }

    /**
     * Open a connector file with [main]. Ok carries the data key and
     * the recovery string behind it.
     */
    fun open(text: String, main: String): ConnectorOpen {
        // Only a four-word LVCONN1 line takes the old path; anything else goes to openNew, which
        // does its own checks.
        val w = text.trim().split(' ')
        // An early file opens with the password directly.
        if (w.size == 4 && w[0] == TAG1) return openOld(w, main)
        // Sealed.derivations is bumped before each password derivation, matching seal. A wrong
        // password makes the unwrap throw, and openNew reports WRONG_MAIN.
        return openNew(text) { h ->
            Sealed.derivations.incrementAndGet()
            gcm(Cipher.DECRYPT_MODE,
                BwCrypto.pbkdf2(main.toByteArray(Charsets.UTF_8), h.salt, h.rounds),
                h.wrapIv, h.wrapped, WRAP_AAD)
        }
    }

    /** Open through the recovery key, when the wrap it leads to is in the file. */
    fun openWithRecovery(text: String, recoveryKey: String): ConnectorOpen {
        // A recovery key that does not parse is reported as WRONG_MAIN. A file holding "-" makes
        // error() throw inside the lambda, which openNew also reports as WRONG_MAIN.
        val rk = Recovery.parse(recoveryKey) ?: return ConnectorOpen.Failed(ConnectorProblem.WRONG_MAIN)
        return openNew(text) { h ->
            Recovery.unwrap(rk, h.recovery
                ?: error("no recovery key was made"))
        }
    }

    /** Open with a data key already kept. */
    fun openWithDataKey(text: String, dk: ByteArray): ConnectorOpen =
        openNew(text) { dk }

    // The first layout: the JSON sealed directly under a key derived from the password.
    private fun openOld(w: List<String>, main: String): ConnectorOpen {
        // The three words are salt, IV and sealed JSON. Bad base64 is DAMAGED.
        val s = try { Triple(BwCrypto.unb64(w[1]), BwCrypto.unb64(w[2]), BwCrypto.unb64(w[3])) }
            catch (e: Exception) { return ConnectorOpen.Failed(ConnectorProblem.DAMAGED) }
        val plain = try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                // No round count is stored in this layout, so this instance's iteration count must
                // match the one used to seal. No associated data is used.
                init(Cipher.DECRYPT_MODE, key(main, s.first), GCMParameterSpec(128, s.second))
                doFinal(s.third)
            }
        } catch (e: Exception) {
            // Any decrypt failure here is treated as a wrong password.
            return ConnectorOpen.Failed(ConnectorProblem.WRONG_MAIN)
        }
        return try { ConnectorOpen.Ok(fromJson(plain.toString(Charsets.UTF_8))) }
            catch (e: Exception) { ConnectorOpen.Failed(ConnectorProblem.DAMAGED) }
    }

    // The parsed parts of an LVCONN2 or LVCONN3 line.
    private class Head(
        val v3: Boolean,
        val rounds: Int, val salt: ByteArray, val wrapIv: ByteArray, val wrapped: ByteArray,
        val recovery: String?, val headText: String,
        val iv: ByteArray, val body: ByteArray,
    )

    private fun openNew(text: String, dataKey: (Head) -> ByteArray): ConnectorOpen {
        val w = text.trim().split(' ')
        val head = try {
            // Word one must start with pbkdf2-, and the rounds must lie in 1..5,000,000; a bad
            // number, an out-of-range count or bad base64 all become null and then DAMAGED.
            // headText rebuilds the first six words with single spaces, which matches seal's head
            // because the split is on single spaces after trimming.
            if (w.size != 8 || (w[0] != TAG2 && w[0] != TAG3) || !w[1].startsWith("pbkdf2-")) null
            else Head(
                v3 = w[0] == TAG3,
                rounds = w[1].removePrefix("pbkdf2-").toInt().also { require(it in 1..5_000_000) },
                salt = BwCrypto.unb64(w[2]), wrapIv = BwCrypto.unb64(w[3]),
                wrapped = BwCrypto.unb64(w[4]),
                recovery = w[5].takeIf { it != "-" }, headText = w.take(6).joinToString(" "),
                iv = BwCrypto.unb64(w[6]), body = BwCrypto.unb64(w[7]),
            )
        } catch (e: Exception) { null } ?: return ConnectorOpen.Failed(ConnectorProblem.DAMAGED)
        /**
         * Whatever way the data key is produced, a failure to produce it counts as WRONG_MAIN.
         */
        val dk = try { dataKey(head) } catch (e: Exception) {
            return ConnectorOpen.Failed(ConnectorProblem.WRONG_MAIN)
        }
        /**
         * Once a key is in hand, a body that fails is DAMAGED; with openWithDataKey a wrong key
         * also lands here as DAMAGED.
         */
        val plain = try {
            gcm(Cipher.DECRYPT_MODE, dk, head.iv, head.body, head.headText.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) { return ConnectorOpen.Failed(ConnectorProblem.DAMAGED) }
        /**
         * Ok carries the data key and the recovery word so that a later seal can reuse them, along
         * with the file version, 3 or 2.
         */
        return try { ConnectorOpen.Ok(fromJson(plain.toString(Charsets.UTF_8)), dk, head.recovery, if (head.v3) 3 else 2) }
            catch (e: Exception) { ConnectorOpen.Failed(ConnectorProblem.DAMAGED) }
    }

}
