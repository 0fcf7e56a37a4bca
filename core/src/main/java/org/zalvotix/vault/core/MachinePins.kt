package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Serialisation of pinned machine public keys, stored as base64 in JSON.
 */
object MachinePins {

    const val ITEM_NAME = "ElbeRia machines"

    /** Serialise a pin list to its JSON string. */
    fun toJson(list: List<PinnedMachine>): String = buildJsonObject {
        // Format version tag; parse never reads it back.
        put("v", 1)
        put("machines", JsonArray(list.map { m ->
            buildJsonObject {
                put("id", m.id)
                put("name", m.name)
                put("signPub", BwCrypto.b64(m.signPub))
                put("boxPub", BwCrypto.b64(m.boxPub))
                // These key names must match the ones parse reads; a missing name or folder reads
                // back as an empty string.
                put("folder", m.folderId)
            }
        }))
    }.toString()

    /**
     * Parse the stored string back into a list. Malformed text → null;
     * entries that fail to parse or lack 32-byte keys are skipped.
     */
    fun parse(text: String): List<PinnedMachine>? = try {
        val root = Json.parseToJsonElement(text).jsonObject
        // A missing "machines" key or non-array value throws, and the whole parse returns null,
        // unlike a bad entry.
        root["machines"]!!.jsonArray.mapNotNull { el ->
            val o = el.jsonObject
            // runCatching keeps one broken entry from discarding the rest; entries whose decoded
            // keys are not 32 bytes are dropped too.
            runCatching {
                PinnedMachine(
                    id = o["id"]!!.jsonPrimitive.content,
                    name = o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                    signPub = BwCrypto.unb64(o["signPub"]!!.jsonPrimitive.content),
                    boxPub = BwCrypto.unb64(o["boxPub"]!!.jsonPrimitive.content),
                    folderId = o["folder"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            }.getOrNull()?.takeIf { it.signPub.size == 32 && it.boxPub.size == 32 }
        }
    } catch (e: Exception) {
        null
    }

    /** Deep-compare two pin lists. */
    fun same(a: List<PinnedMachine>, b: List<PinnedMachine>): Boolean =
        a.size == b.size && a.zip(b).all { (x, y) -> x.sameAs(y) }
}
