/*
 * Holds a folder name with its list of item entries and converts them to and from a small JSON
 * object. toJson writes version 1, the folder and one object per entry. parse reads that shape
 * back without checking the version, and find looks entries up by name.
 */
package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class MachineIndex(val folder: String, val items: List<Entry>) {
    class Entry(val id: String, val name: String, val kind: String, val file: Boolean)

    fun toJson(): String = buildJsonObject {
        put("v", 1)
        put("folder", folder)
        put("items", JsonArray(items.map { e ->
            buildJsonObject {
                put("id", e.id); put("name", e.name); put("kind", e.kind); put("file", e.file)
            }
        }))
    }.toString()

    /**
     * Both sides are trimmed and case is ignored, so " Mail " matches "mail". Returns the first
     * match in list order, or null when nothing matches.
     */
    fun find(name: String): Entry? {
        val n = name.trim()
        return items.firstOrNull { it.name.trim().equals(n, ignoreCase = true) }
    }

    companion object {
        /**
         * A missing folder, name or kind becomes an empty string, and file is true only for a JSON
         * true. A missing items array or entry id throws.
         */
        fun parse(t: String): MachineIndex {
            val o = Json.parseToJsonElement(t).jsonObject
            return MachineIndex(
                o["folder"]?.jsonPrimitive?.contentOrNull ?: "",
                o["items"]!!.jsonArray.map { el ->
                    val j = el.jsonObject
                    Entry(
                        j["id"]!!.jsonPrimitive.content,
                        j["name"]?.jsonPrimitive?.contentOrNull ?: "",
                        j["kind"]?.jsonPrimitive?.contentOrNull ?: "",
                        j["file"]?.jsonPrimitive?.booleanOrNull == true
                    )
                }
            )
        }
    }
}
