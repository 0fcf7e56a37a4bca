package org.zalvotix.vault.ui

import kotlin.ranges.coerceIn

// The lock's clocks: the lock expires once `minutes` have passed since the
// last touch on either the monotonic or the wall clock.
class AutoLock(
    private val mono: () -> Long,
    private val wall: () -> Long,
    minutes: Int,
) {
    // Clamped when constructed; the setter stores the value as given.
    var minutes: Int = clamp(minutes)

    /**
     * The clocks start when the lock is built, so it counts from creation until the first touch.
     */
    private var lastMono = mono()
    private var lastWall = wall()

    fun touch() {
        lastMono = mono()
        lastWall = wall()
    }

    fun expired(): Boolean {
        if (minutes == UNTIL_RESTART) return false // forever: expiry never happens
        // Long arithmetic: for example, 5 minutes is 300,000 ms and 1440 minutes is 86,400,000 ms.
        val limitMs = minutes * 60_000L
        // Either clock alone expires the lock, so setting the wall clock back cannot keep it open
        // while the monotonic one advances.
        return mono() - lastMono >= limitMs || wall() - lastWall >= limitMs
    }

    companion object {
        // Zero means the lock never expires until the app restarts.
        const val UNTIL_RESTART = 0

        const val MIN = 1

        // 1440 minutes is a day.
        const val MAX = 1440

        /** The values offered for the setting, ascending, with "until
         *  restart" at the end. */
        val CHOICES = listOf(1, 5, 15, 30, 60, 240, 720, 1440, UNTIL_RESTART)

        /** Zero stays zero ("until restart"); anything else is clamped
         *  into MIN..MAX. */
        fun clamp(n: Int): Int =
            if (n == UNTIL_RESTART) n else n.coerceIn(MIN, MAX)

        /** A value as a person would say it: whole hours in hours,
         *  everything else in minutes. */
        fun words(n: Int): String = when {
            n == UNTIL_RESTART -> "Until restart"
            // For example, 120 is said as 2 hours, while 90 stays in minutes.
            n >= 60 && n % 60 == 0 -> plural(n / 60, "hour")
            else -> plural(n, "minute")
        }

        /** Sort key for a value: "until restart" sorts after every other. */
        fun order(n: Int): Int = if (n == UNTIL_RESTART) Int.MAX_VALUE else n
    }
}
