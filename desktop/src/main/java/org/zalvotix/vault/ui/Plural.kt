package org.zalvotix.vault.ui

/** "1 item", "3 items"; [many] for a plural that isn't [one] + "s". */
fun plural(n: Int, one: String, many: String = one + "s"): String = "$n ${if (n == 1) one else many}"

@JvmName("pluralOf")
fun Int.plural(one: String, many: String = one + "s"): String = plural(this, one, many)

/** How long before [now] the moment [at] was: "just now", "5 minutes ago", "2 days ago". */
fun ago(now: Long, at: Long): String {
    val min = (now - at) / 60_000L
    return when {
        min < 1 -> "just now"
        min < 60 -> "${plural(min.toInt(), "minute")} ago"
        min < 24 * 60 -> "${plural((min / 60).toInt(), "hour")} ago"
        else -> "${plural((min / (24 * 60)).toInt(), "day")} ago"
    }
}
