/*
 * Turns stdin text into a ReadSecret, parsing it as a JSON object when its first non-blank
 * character is a brace and otherwise taking its first line; bad input throws
 * IllegalArgumentException.
 */
package org.zalvotix.vault.ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** The secret read from stdin: the bare password on its first line, or JSON. */
object SecretInput {
    fun read(text: String): ReadSecret {
        val t = text.trimStart('\uFEFF')
        if (t.trimStart().startsWith("{")) {
            val o = try {
                Json.parseToJsonElement(t).jsonObject
            } catch (e: Exception) {
                throw IllegalArgumentException("That JSON could not be read.")
            }
            // Only an explicit false for ok rejects the input; a missing or non-boolean ok is
            // ignored.
            if ((o["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
                val why = (o["reason"] as? JsonPrimitive)?.contentOrNull?.let { " ($it)" } ?: ""
                throw IllegalArgumentException("The JSON says there is no login to save$why.")
            }
            // Non-string values such as numbers count as missing, both here and for username.
            val password = (o["password"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content
            if (password.isNullOrEmpty()) throw IllegalArgumentException("The JSON has no password in it.")
            val username = (o["username"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content ?: ""
            return ReadSecret(secret = password, username = username)
        }
        // With CRLF endings the carriage return is dropped, so "pw\r\nrest" gives "pw".
        val line = t.substringBefore('\n').removeSuffix("\r")
        if (line.isEmpty()) throw IllegalArgumentException("Nothing was read from stdin.")
        return ReadSecret(secret = line, username = "")
    }
}
