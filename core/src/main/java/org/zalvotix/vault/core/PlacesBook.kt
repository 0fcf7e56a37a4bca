package org.zalvotix.vault.core

import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Record of the places learned for accounts, keyed by entry id and stored sealed in [file].
 */
class PlacesBook(private val file: File?, private val iterations: Int = DEFAULT_ITERATIONS) {

    /**
     * Insertion order keeps ids and the JSON stable, so an unchanged book serializes to the same
     * text and save can skip it.
     */
    private val places = LinkedHashMap<String, Place>()
    private var saved: String? = null
    private val keys = Sealed.KeyCache()

    /** False when the file existed but could not be opened with the given secret or read. */
    var usable = true
        private set

    /** The ids of all learned places. */
    val ids: List<String>
        get() = places.keys.toList()

    /** Load the Places Book, returning true only when the vault is usable. */
    fun load(main: String): Boolean {
        places.clear(); saved = null; usable = true
        // A missing file gives an empty book that still counts as usable; only a file that fails
        // to open or parse clears the usable flag.
        val text = try { file?.takeIf { it.isFile }?.readText() } catch (e: Exception) { usable = false; return false } ?: return true
        val plain = try { Sealed.open(TAG, text, main, iterations, keys).plain } catch (e: Exception) { null }
        if (plain == null) { usable = false; return false }
        // On a parse failure, any places already added are cleared, so the book never holds part
        // of a file.
        return try {
            val t = String(plain, Charsets.UTF_8)
            places.putAll(Json.parseToJsonElement(t).jsonObject["places"]!!.jsonObject
                .mapValues { Place.fromJson(it.value.jsonObject) })
            // Keeping the exact opened text lets save skip rewriting a book that has not changed
            // since it was loaded.
            saved = t; true
        } catch (e: Exception) { places.clear(); usable = false; false }
    }

    /** Open this book's file from disk into a new book, leaving this one untouched. */
    fun readBack(main: String) = PlacesBook(file, iterations).also { it.load(main) }

    /** The learned place for an account, or null if it has not been seen. */
    fun get(id: String): Place? = places[id]

    /**
     * The learned place for a connection: by its id, else a place with the connection's sid whose
     * account is the connection's id.
     */
    fun find(c: ConnServer): Place? {
        places[c.id]?.let { return it }
        val sid = c.sid ?: return null
        return places.values.firstOrNull { it.sid == sid && it.acct == c.id }
    }

    /**
     * The connection with its reach taken from the learned place when that place has addresses;
     * otherwise the connection unchanged.
     */
    fun resolve(c: ConnServer): ConnServer {
        val p = find(c) ?: return c
        // A place without addresses leaves the connection untouched, so its name and other fields
        // are not overridden either.
        if (p.addresses.isEmpty()) return c
        // The connection's own sid wins; the place's sid only fills a gap.
        return c.copy(name = p.name, addresses = p.addresses, email = p.email, copies = p.copies,
            linkId = p.link, cert = p.cert, sid = c.sid ?: p.sid)
    }

    /**
     * Record places observed on connections, keyed by connection id and marked as learned from the
     * keyring. A bare row without addresses, or one matching what is already known, is skipped.
     * Returns whether anything changed.
     */
    fun learn(servers: List<ConnServer>): Boolean {
        var changed = false
        for (s in servers) {
            val old = places[s.id]
            // Skip bare rows that carry no addresses or nothing new.
            if (s.bare && (s.addresses.isEmpty() ||
                    (old != null && old.name == s.name && old.addresses == s.addresses &&
                        old.email == s.email && old.copies == s.copies && old.cert == s.cert &&
                        old.link == s.linkId))) continue
            val who = "keyring"
            val src = HashMap(old?.src ?: emptyMap())
            fun mark(f: String) { src[f] = who }
            // name, addresses and email are always marked as keyring, even when unchanged.
            mark("name"); mark("addresses"); mark("email")
            val copies = when {
                // A full row with no copies keeps the earlier ones; a bare row replaces them, even
                // with an empty list.
                !s.bare && s.copies.isEmpty() && old != null -> old.copies
                else -> { if (s.copies.isNotEmpty()) mark("copies"); s.copies }
            }
            val cert = when {
                !s.bare && s.cert.isBlank() && old != null -> old.cert
                else -> { if (s.cert.isNotBlank()) mark("cert"); s.cert }
            }
            // A null link keeps the earlier one.
            val outLink = s.linkId ?: old?.link
            if (s.linkId != null) mark("link")
            // The sid: the row's, else the earlier one.
            val p = Place(s.sid ?: old?.sid, s.id, s.name, s.addresses, s.email, copies, cert, outLink,
                src, old?.owned ?: false, old?.kept ?: false)
            // Rows that end up equal to the stored place do not count as a change.
            if (old?.toJson() == p.toJson()) continue
            places[s.id] = p
            changed = true
        }
        return changed
    }

    /**
     * Fold one account seen by the app into its place. Fields learned from the keyring are kept;
     * the others take the app's values and are marked with the app's source. Returns whether
     * anything changed.
     */
    fun learnApp(entryId: String, seen: AppSeen): Boolean {
        val old = places[entryId]
        val src = HashMap(old?.src ?: emptyMap())
        // A field marked as keyring is never overwritten by the app.
        fun take(f: String) = src[f] != "keyring"
        val name = if (seen.name.isNotBlank() && take("name")) seen.name.also { src["name"] = seen.source } else (old?.name ?: "")
        val addr = if (seen.address != null && take("addresses")) listOf(seen.address).also { src["addresses"] = seen.source } else (old?.addresses ?: emptyList())
        // Unlike the other fields, a blank email is still taken when the field is not
        // keyring-owned.
        val email = if (take("email")) seen.email.also { src["email"] = seen.source } else (old?.email ?: seen.email)
        val cert = if (seen.cert.isNotBlank() && take("cert")) seen.cert.also { src["cert"] = seen.source } else (old?.cert ?: "")
        val sid = seen.sid ?: old?.sid
        val merged = Place(sid, entryId, name, addr, email, old?.copies ?: emptyList(),
            cert, old?.link, src, seen.owned, seen.kept)
        if (old?.toJson() == merged.toJson()) return false
        places[entryId] = merged
        return true
    }

    /**
     * Set the email of a place that still carries the placeholder address, marking it as learned
     * from the app. Returns true when the place was changed.
     */
    fun learnAccount(entryId: String, email: String): Boolean {
        val old = places[entryId] ?: return false
        // Only the placeholder email is replaced, compared case-insensitively.
        if (email.isBlank() || !old.email.equals("vault@elberia.invalid", true) ||
            old.email.equals(email, true)) return false
        return places.put(entryId, Place(old.sid, entryId, old.name, old.addresses, email, old.copies,
            old.cert, old.link, HashMap(old.src).also { it["email"] = "app" }, old.owned, old.kept)).let { true }
    }

    /** The place ids with a sid whose address was learned from the app. */
    fun appPlaced(): List<String> =
        places.filterValues { it.sid != null && it.src["addresses"] == "app" }.keys.toList()

    /** The place ids with a sid whose address was learned from the app or the keyring. */
    fun listPlaced(): List<String> = places.filterValues {
        it.sid != null && (it.src["addresses"] == "app" || it.src["addresses"] == "keyring")
    }.keys.toList()

    /**
     * Remove a place whose address was learned from the app or the keyring. Returns whether it was
     * removed.
     */
    fun unplace(entryId: String): Boolean {
        val p = places[entryId] ?: return false
        // Places with other address sources stay put.
        if (p.src["addresses"] != "app" && p.src["addresses"] != "keyring") return false
        places.remove(entryId)
        return true
    }

    /**
     * Record a typed address for an entry, marked `"typed"`. The place's existing non-blank name is
     * kept; otherwise the given name is used and marked typed too. Returns whether anything changed.
     */
    fun learnTyped(entryId: String, sid: String?, name: String, address: String): Boolean {
        val old = places[entryId]
        val src = HashMap(old?.src ?: emptyMap())
        src["addresses"] = "typed"
        if (old?.name.isNullOrBlank()) src["name"] = "typed"
        // The typed address replaces all earlier addresses; a new place gets the placeholder
        // email.
        val merged = Place(sid ?: old?.sid, entryId, old?.name?.ifBlank { name } ?: name, listOf(address),
            old?.email ?: "vault@elberia.invalid", old?.copies ?: emptyList(),
            old?.cert ?: "", old?.link, src, old?.owned ?: false, old?.kept ?: false)
        if (old?.toJson() == merged.toJson()) return false
        places[entryId] = merged
        return true
    }

    /**
     * Seal and write the book when its content changed, or always when forced; with [dk], also write
     * the sidecar sealed under it.
     */
    fun save(main: String, force: Boolean = false, dk: ByteArray? = null): Boolean {
        val f = file ?: return true
        return try {
            val t = json()
            // An empty book never creates a file; an existing one is still rewritten.
            if (places.isEmpty() && !f.isFile) return true
            if (force || t != saved) {
                PrivateFiles.atomic(f, Sealed.seal(TAG, t.toByteArray(Charsets.UTF_8), main, iterations, keys))
                saved = t
                // A successful write makes a book that failed to open usable again.
                usable = true
            }
            // The sidecar is checked even when the main file was not rewritten; it tracks its own
            // mark.
            if (dk != null) saveRk(f, t, dk, force)
            true
        } catch (e: Exception) { false }
    }

    /** Write [t] sealed under [dk] whenever it changed since the last sidecar write (or [force]). */
    private fun saveRk(f: java.io.File, t: String, dk: ByteArray, force: Boolean) {
        // The mark covers both content and key, so a new key forces a rewrite even when the
        // content is the same.
        val m = t + BwCrypto.b64(dk)
        if (!force && m == rkMark) return
        // Sidecar failures are swallowed and rkMark stays unchanged, so the next save tries again.
        runCatching {
            // A fresh 12-byte IV for every write, since GCM must never reuse an IV under the same
            // key.
            val iv = BwCrypto.random(12)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(dk, "AES"), GCMParameterSpec(128, iv))
            // Binding the sidecar tag as AAD means sidecar bytes fail to authenticate under any
            // other AAD.
            c.updateAAD(RK_AAD)
            // Three space-separated fields (tag, IV, ciphertext), which loadWithKey splits and
            // checks.
            PrivateFiles.atomic(File(f.path + ".rk"), "LVPLACESRK1 ${BwCrypto.b64(iv)} ${BwCrypto.b64(c.doFinal(t.toByteArray(Charsets.UTF_8)))}")
            rkMark = m
        }
    }

    /** The content and key last written to the sidecar, so an unchanged one is not rewritten. */
    private var rkMark: String? = null

    /** Load from the sidecar sealed under [dk]; leaves the seal mark unset. */
    fun loadWithKey(dk: ByteArray): Boolean {
        // The usable flag is left as it was; only loadFast sets it.
        places.clear(); saved = null
        val text = try { file?.let { File(it.path + ".rk") }?.takeIf { it.isFile }?.readText() }
            catch (e: Exception) { null } ?: return false
        return try {
            val w = text.trim().split(' ')
            require(w.size == 3 && w[0] == "LVPLACESRK1")
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(dk, "AES"), GCMParameterSpec(128, BwCrypto.unb64(w[1])))
            c.updateAAD(RK_AAD)
            // doFinal throws on a wrong key or a changed ciphertext, IV or AAD, which ends in the
            // catch and an empty book.
            val t = String(c.doFinal(BwCrypto.unb64(w[2])), Charsets.UTF_8)
            places.putAll(Json.parseToJsonElement(t).jsonObject["places"]!!.jsonObject
                .mapValues { Place.fromJson(it.value.jsonObject) })
            true
        } catch (e: Exception) { places.clear(); false }
    }

    /** Load via the sidecar and, on success, take the loaded content as saved. */
    fun loadFast(dk: ByteArray): Boolean {
        if (!loadWithKey(dk)) return false
        // Treating the reserialized content as saved stops the next save from resealing the main
        // file unless something changes.
        saved = json()
        usable = true
        return true
    }

    /** The whole book as one JSON document. */
    private fun json(): String = buildJsonObject {
        put("v", 1)
        put("places", buildJsonObject { places.forEach { (id, p) -> put(id, p.toJson()) } })
    }.toString()

    companion object {
        const val TAG = "LVPLACES1"
        /** The sidecar tag; used as AAD so the sidecar's bytes never authenticate as the vault. */
        private const val RK_TAG = "LVPLACESRK1"
        private val RK_AAD = RK_TAG.toByteArray()
    }
}
