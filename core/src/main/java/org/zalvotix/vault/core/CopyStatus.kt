package org.zalvotix.vault.core

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One health read of a copy endpoint.
 */
class CopyStatus(
    /** When the copy was fetched, in millis. */
    val fetchedAt: Long,
    /** The mirror's newest revision, in millis like [fetchedAt]. */
    val revision: Long,
    val accounts: Int,
    val items: Int,
    /**
     * What the mirror's updater reports about itself, e.g. ok, failing,
     * version-skew, stale or older-refused. Defaults to ok when absent.
     */
    val state: String,
    val late: Boolean = false,
    ) {
    companion object {
        /** Null when the body is not what a health read looks like. */
        fun parse(text: String): CopyStatus? = try {
            val o = Json.parseToJsonElement(text).jsonObject
            // fetchedAt and revision are required ISO-8601 instants; counts that are missing or
            // not integers become 0, and a missing state reads ok.
            CopyStatus(
                fetchedAt = o.time("fetchedAt"),
                revision = o.time("revision"),
                accounts = o["accounts"]?.jsonPrimitive?.intOrNull ?: 0,
                items = o["items"]?.jsonPrimitive?.intOrNull ?: 0,
                state = o["state"]?.jsonPrimitive?.contentOrNull ?: "ok",
                late = o["late"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
        } catch (e: Exception) {
            // Any failure, including a non-object body, a missing timestamp or a malformed
            // instant, yields null instead of throwing.
            null
        }

        /** An ISO-8601 instant under [k], in epoch millis. */
        private fun JsonObject.time(k: String): Long = Instant.parse(this[k]!!.jsonPrimitive.content).toEpochMilli()
    }
}
