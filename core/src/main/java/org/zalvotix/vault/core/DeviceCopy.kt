/*
 * Keeps an offline copy of the vault and turns it into JSON text and back. takeProfile copies
 * profile pieces from a BwClient into the mutable properties. toJson writes every property under a
 * short key, and parse reads that text back into a new instance. parse needs iterations, key,
 * ciphers, queue and replaced, and returns null if any of them is missing or malformed. The other
 * keys fall back to empty lists, empty strings or zero, so text without them still loads.
 */
package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Offline copy of the vault: KDF settings, the wrapped key, the cipher rows, queued operations,
 * replaced ids and the profile pieces taken from [BwClient].
 */
class DeviceCopy(
    var kdf: Kdf,
    var wrappedKey: String,
    var ciphers: List<JsonObject>,
    val queue: MutableList<Op> = mutableListOf(),
    val replaced: MutableList<String> = mutableListOf(),
    // Profile pieces: folder rows, org keys and the private key.
    var folders: List<JsonObject> = emptyList(),
    // Server revision of this copy.
    var revision: Long = 0L,
    // Time of the last sync (0 = never).
    var syncedAt: Long = 0L,
    var orgKeys: List<Pair<String, String>> = emptyList(),
    var privateKey: String = "",
    // Organization and collection rows from the profile.
    var orgInfo: List<JsonObject> = emptyList(),
    var collections: List<JsonObject> = emptyList(),
    // Profile id of the account.
    var accountId: String = "",
) {
    /** Capture the profile pieces the ciphers alone can't carry. */
    fun takeProfile(cl: BwClient) {
        folders = cl.folders
        orgKeys = cl.orgKeys
        privateKey = cl.privateKey
        orgInfo = cl.orgInfo
        collections = cl.collections
        // An empty profileId keeps the stored accountId instead of clearing it. Every other
        // profile piece is overwritten unconditionally.
        if (cl.profileId.isNotEmpty()) {
            accountId = cl.profileId
        }
    }

    /** Serializes this copy to JSON. */
    fun toJson(): String {
        val json = buildJsonObject {
            // The format marker is written as 1, but parse never reads it.
            put("v", 1)
            put("iterations", kdf.iterations)
            put("kdf", kdf.type)
            put("memory", kdf.memoryMiB)
            put("parallelism", kdf.parallelism)
            put("key", wrappedKey)
            put("ciphers", JsonArray(ciphers))
            put("folders", JsonArray(folders))
            put("rev", revision)
            put("sync", syncedAt)
            put("pk", privateKey)
            // Each org key pair becomes an object with id and key. parse turns these back into
            // pairs, drops entries with no id, and uses an empty string for a missing key.
            put("orgs", JsonArray(orgKeys.map { (k, v) -> buildJsonObject { put("id", k); put("key", v) } }))
            put("queue", JsonArray(queue.map { q ->
                buildJsonObject {
                    put("op", q.op)
                    put("id", q.id)
                    put("base", q.base)
                    put("name", q.name)
                    // A null cipher leaves the key out entirely. parse then gets null back through
                    // its as? JsonObject cast.
                    q.cipher?.let { put("cipher", it) }
                }
            }))
            put("replaced", JsonArray(replaced.map { JsonPrimitive(it) }))
            put("orgInfo", JsonArray(orgInfo))
            put("cols", JsonArray(collections))
            put("me", accountId)
        }
        return json.toString()
    }

    companion object {
        /** Parses a copy from JSON; null if anything required is missing or malformed. */
        fun parse(text: String): DeviceCopy? = try {
            // jsonObject throws if the top-level element is not an object, and the catch below
            // turns that into null.
            val o = Json.parseToJsonElement(text).jsonObject
            // The Kdf arguments are positional: type, iterations, memory, parallelism. Only
            // iterations is required; the other three default to 0 when absent.
            val kdf = Kdf(
                o["kdf"]?.jsonPrimitive?.int ?: 0,
                o["iterations"]!!.jsonPrimitive.int,
                o["memory"]?.jsonPrimitive?.int ?: 0,
                o["parallelism"]?.jsonPrimitive?.int ?: 0,
            )
            DeviceCopy(
                kdf = kdf,
                wrappedKey = o["key"]!!.jsonPrimitive.content,
                ciphers = o["ciphers"]!!.jsonArray.map { it.jsonObject },
                queue = o["queue"]!!.jsonArray.map { q ->
                    val j = q.jsonObject
                    // Op takes its arguments in the order op, id, base, cipher, name, which
                    // differs from the key order in toJson. A queued entry missing op, id, base or
                    // name fails the whole parse, not just that entry.
                    Op(j["op"]!!.jsonPrimitive.content, j["id"]!!.jsonPrimitive.content,
                        j["base"]!!.jsonPrimitive.content, j["cipher"] as? JsonObject,
                        j["name"]!!.jsonPrimitive.content)
                }.toMutableList(),
                replaced = o["replaced"]!!.jsonArray.map { it.jsonPrimitive.content }.toMutableList(),
                folders = (o["folders"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList(),
                revision = o["rev"]?.jsonPrimitive?.longOrNull ?: 0L,
                syncedAt = o["sync"]?.jsonPrimitive?.longOrNull ?: 0L,
                orgKeys = (o["orgs"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { e ->
                    val j = e as? JsonObject ?: return@mapNotNull null
                    // A missing id only skips this entry. An id that is an object or array makes
                    // jsonPrimitive throw, which fails the whole parse.
                    val id = j["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    id to (j["key"]?.jsonPrimitive?.content ?: "")
                },
                privateKey = o["pk"]?.jsonPrimitive?.contentOrNull ?: "",
                orgInfo = (o["orgInfo"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList(),
                collections = (o["cols"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList(),
                accountId = o["me"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        } catch (_: Exception) {
            // Every failure becomes null, with no partial copy. This covers a NullPointerException
            // from a !! on an absent key and an IllegalArgumentException from an element of the
            // wrong kind.
            null
        }
    }
}
