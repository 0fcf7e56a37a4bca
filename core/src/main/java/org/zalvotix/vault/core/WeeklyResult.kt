/*
 * Records one weekly copy attempt, renders it as a one-line English status, and stores it as a
 * pipe-separated string that decode reads back; a null problem means the copy checked.
 */
package org.zalvotix.vault.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The outcome of one weekly copy attempt: when it ran, how many items
 * it held, and what went wrong, if anything.
 */
class WeeklyResult(val atMs: Long, val items: Int, val problem: String?) {
    val checked get() = problem == null

    fun words(zone: ZoneId = ZoneId.systemDefault()): String {
        val day = Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()
            .let { "${it.dayOfMonth} ${it.format(DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH))}" }
        return if (checked)
            "Last copy: $day, ${if (items == 1) "1 item" else "$items items"}, opened to check"
        else
            "Copy of $day didn't check: $problem It will try again."
    }

    /**
     * Pipes and newlines in the problem become spaces so decode's three-field split holds; a
     * checked result of 3 items at 5 ms encodes as "5|3|".
     */
    fun encode() = "$atMs|$items|${problem.orEmpty().replace('|', ' ').replace('\n', ' ')}"

    companion object {
        fun decode(t: String?): WeeklyResult? {
            if (t == null) return null
            val p = t.split('|', limit = 3)
            if (p.size != 3) return null
            // Rejects a non-numeric time or count; an empty or blank third field decodes back to a
            // checked result.
            return WeeklyResult(p[0].toLongOrNull() ?: return null, p[1].toIntOrNull() ?: return null,
                p[2].ifBlank { null })
        }

        fun words(r: WeeklyResult?, zone: ZoneId = ZoneId.systemDefault()) = r?.words(zone) ?: "Not saved yet"
    }
}
