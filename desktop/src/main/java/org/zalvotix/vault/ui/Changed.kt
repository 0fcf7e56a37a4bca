package org.zalvotix.vault.ui

import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.zalvotix.vault.core.AgentKeys
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/**
 * "The latest change" — stamped into [VaultItem.sys]: WHAT (by),
 * WHO (caller, tools only), WHEN (at).
 */
object Changed {
    const val BY = "lv-by"      // "tool" | "app" | "elsewhere"
    const val WHO = "lv-who"    // only for "tool": the caller's name
    const val AT = "lv-at"      // own, precise ISO timestamp
    const val EARLIER = "Earlier value"

    /**
     * Any earlier caller name is dropped first, so stamping without a caller clears it; the name
     * is capped at 60 characters.
     */
    fun stamp(i: VaultItem, by: String, who: String = "", now: Long = System.currentTimeMillis()): VaultItem =
        i.copy(sys = (i.sys - WHO) + mapOf(BY to by, AT to Instant.ofEpochMilli(now).toString()) +
            if (who.isNotBlank()) mapOf(WHO to who.take(60)) else emptyMap())

    /** The program part of a caller's display name, without the
     *  " (pid N)" suffix. */
    fun program(who: String): String = who.substringBefore(" (pid").trim().take(60)

    private fun ms(iso: String): Long? =
        runCatching { OffsetDateTime.parse(iso.trim()).toInstant().toEpochMilli() }.getOrNull()

    /** Display timestamp: the revision when present, else the stamped [AT]. */
    fun at(i: VaultItem): String = if (i.revision.isNotEmpty()) i.revision else (i.sys[AT] ?: "")

    /**
     * Where the last change came from: "tool" with the caller, "app", or
     * "elsewhere". No stamp counts as the app; a revision much newer than
     * the stamp means the change was made elsewhere.
     */
    fun by(i: VaultItem): Pair<String, String> {
        val by = i.sys[BY]
        val stamped = i.sys[AT]?.let(::ms)
        val head = ms(i.revision)
        return when {
            by == null -> "app" to ""
            // This gap check runs before the "tool" and "app" cases, so a revision over ten
            // minutes newer than the stamp wins over any stamped source; an unparsable time on
            // either side skips it.
            stamped != null && head != null && head - stamped > SLACK_MS -> "elsewhere" to ""
            by == "tool" -> "tool" to (i.sys[WHO].orEmpty())
            by == "app" -> "app" to ""
            else -> "elsewhere" to ""
        }
    }

    /** Gap between stamp and revision beyond which the change counts as
     *  made elsewhere. */
    const val SLACK_MS = 600_000L

    /** The comparison key for an entry's key material — SSH (display line
     *  [VaultItem.d] "publicKey" or the SHA256 in "keyFingerprint"),
     *  server and spare keys (the material in [VaultItem.secret]).
     *  SHA256 fingerprint regardless of which field it was derived from,
     *  so every variant of the same key matches itself. */
    fun fingerprint(i: VaultItem): String? {
        val pub = when (i.kind) {
            Kind.SSH_KEY -> {
                val direct = i.d("keyFingerprint")
                // A ready SHA256 fingerprint is returned as is; anything else is recomputed from
                // the public key line.
                if (direct.startsWith("SHA256:")) return direct
                i.d("publicKey")
            }
            // A JSON "publicKey" string is tried first, then the agent key format; if neither
            // parses there is no fingerprint.
            Kind.SERVER_KEY, Kind.SPARE_KEY ->
                runCatching { Json.parseToJsonElement(i.secret).jsonObject["publicKey"]
                    ?.let { (it as? JsonPrimitive)?.content } }.getOrNull()
                    ?: runCatching { AgentKeys.parse(i.secret).publicLine }.getOrNull()
                    ?: return null
            else -> return null
        }
        // A key line reads "type base64 comment", so the second token is the blob; a one-token
        // line or bad base64 yields null.
        val blob = Regex("\\s+").split(pub.trim()).getOrNull(1) ?: return null
        return runCatching { AgentKeys.fingerprint(
            Base64.getDecoder().decode(blob)) }.getOrNull()
    }
}
