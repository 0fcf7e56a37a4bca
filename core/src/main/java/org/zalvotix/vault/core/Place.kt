package org.zalvotix.vault.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * One saved place. `sid` / `acct` identify the peer (either may be absent); `name` is the user's label for the place;
 * `addresses` are every address by which the peer is reached; `copies` are its write targets, all sharing one `cert`.
 *
 * Two further markers, both optional and written only when true:
 *  - `owned` (default false): true if the user originally created this place.
 *  - `kept` (default false): true while the place is kept on the user's list.
 */
class Place(
    val sid: String?,
    val acct: String?,
    /** The user's label for this place. */
    val name: String,
    /** Every address for the peer. */
    val addresses: List<String>,
    val email: String,
    /** The place's copies; empty if none are stored. The shared `cert` is used for all of them. */
    val copies: List<CopyEndpoint>,
    /** The connector cert for the place, shared by every one of its copies; empty if none is stored. */
    val cert: String,
    /** The live link, or null if the place is saved-only. */
    val link: String?,
    /** Source key/value map, written sorted by key. */
    val src: Map<String, String>,
    val owned: Boolean = false,
    val kept: Boolean = false,
) {
    /**
     * Optional markers and null fields are left out rather than written as false or null, and
     * fromJson reads their absence back as the same default.
     */
    internal fun toJson(): JsonObject = buildJsonObject {
        sid?.let { put("sid", it) }
        acct?.let { put("acct", it) }
        put("name", name)
        put("addresses", JsonArray(addresses.map { JsonPrimitive(it) }))
        put("email", email)
        put("copies", JsonArray(copies.map { ConnectorFile.copyToJson(it) }))
        put("cert", cert)
        link?.let { put("link", it) }
        // Sorting the keys makes two places with equal src maps serialize to identical text.
        put("src", buildJsonObject { src.toSortedMap().forEach { (k, v) -> put(k, v) } })
        if (owned) put("owned", true)
        if (kept) put("kept", true)
    }

    companion object {
        /**
         * A missing name, addresses or email throws NullPointerException through `!!`. Copies
         * entries that are not objects are dropped, and a missing cert reads as an empty string.
         */
        internal fun fromJson(o: JsonObject): Place = Place(
            sid = o["sid"]?.jsonPrimitive?.contentOrNull,
            acct = o["acct"]?.jsonPrimitive?.contentOrNull,
            name = o["name"]!!.jsonPrimitive.content,
            addresses = o["addresses"]!!.jsonArray.map { it.jsonPrimitive.content },
            email = o["email"]!!.jsonPrimitive.content,
            copies = (o["copies"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.let(ConnectorFile::copyFromJson) } ?: emptyList(),
            cert = o["cert"]?.jsonPrimitive?.contentOrNull ?: "",
            link = o["link"]?.jsonPrimitive?.contentOrNull,
            src = (o["src"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
            owned = o["owned"]?.jsonPrimitive?.booleanOrNull ?: false,
            kept = o["kept"]?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }
}
