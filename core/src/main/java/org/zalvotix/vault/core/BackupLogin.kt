/*
 * Holds one backup server's address, SSH user, host keys, key pair and device id, and turns them
 * into JSON and back. toJson writes a flat object with a "v" of 1 plus every property, with
 * hostKeys as an array of strings. parse reads the same keys back and ignores "v".
 */
package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Everything ElbeRia needs to call LibreBackup. */
class BackupLogin(
    val name: String,
    val address: String,
    val port: Int,
    val user: String,
    val hostKeys: List<String>,
    val privateKey: String,
    val publicKey: String,
    val deviceId: String,
) {
    fun toJson(): String =
        buildJsonObject {
            put("v", 1); put("name", name); put("address", address); put("port", port)
            put("user", user)
            put("hostKeys", JsonArray(hostKeys.map { JsonPrimitive(it) }))
            put("privateKey", privateKey); put("publicKey", publicKey); put("deviceId", deviceId)
        }.toString()

    /**
     * Only the name is shown, so text built from toString never holds the keys or address.
     */
    override fun toString(): String = "BackupLogin($name)"

    companion object {
        /**
         * A missing key fails a !!, and a wrong shape throws in jsonObject, jsonPrimitive or int.
         * The catch turns all of these into null.
         */
        fun parse(t: String): BackupLogin? = try {
            val o = Json.parseToJsonElement(t).jsonObject
            BackupLogin(
                o["name"]!!.jsonPrimitive.content, o["address"]!!.jsonPrimitive.content, o["port"]!!.jsonPrimitive.int,
                o["user"]!!.jsonPrimitive.content,
                o["hostKeys"]!!.jsonArray.map { it.jsonPrimitive.content },
                o["privateKey"]!!.jsonPrimitive.content, o["publicKey"]!!.jsonPrimitive.content, o["deviceId"]!!.jsonPrimitive.content,
            )
        } catch (_: Exception) { null }
    }
}
