/*
 * Carries one vault item with its login fields, note, extra named fields and revision. Converts it
 * to and from a JSON object stamped with version 1, which parse does not check.
 */
package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class MachineItem(
    val id: String, val name: String, val kind: String,
    val username: String, val password: String, val note: String,
    val fields: Map<String, String>, val revision: String
) {
    /**
     * Shows only the name, so the username, password and note stay out of any string built from
     * the item.
     */
    override fun toString(): String = "MachineItem($name)"

    fun toJson(): String = buildJsonObject {
        put("v", 1)
        put("id", id); put("name", name); put("kind", kind)
        put("username", username); put("password", password); put("note", note)
        put("fields", buildJsonObject { for ((k, v) in fields) put(k, v) })
        put("revision", revision)
    }.toString()

    companion object {
        fun parse(t: String): MachineItem {
            val o = Json.parseToJsonElement(t).jsonObject
            // Any missing or null key reads as an empty string, so absent fields do not stop
            // parsing.
            fun s(k: String) = o[k]?.jsonPrimitive?.contentOrNull ?: ""
            // Each extra field value must be a JSON primitive, and a null value becomes an empty
            // string.
            val fields = o["fields"]?.jsonObject
                ?.mapValues { it.value.jsonPrimitive.contentOrNull ?: "" } ?: emptyMap()
            return MachineItem(s("id"), s("name"), s("kind"), s("username"), s("password"),
                s("note"), fields, s("revision"))
        }
    }
}
