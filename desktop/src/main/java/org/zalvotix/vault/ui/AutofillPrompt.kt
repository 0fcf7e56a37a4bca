package org.zalvotix.vault.ui

/**
 * Whether to ask for the autofill switch, and how to find the browser
 * settings that have the switch.
 */
object AutofillPrompt {
    /** How long to wait before asking again: one week. */
    const val REPEAT_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * askedAt of 0 means never asked, so the prompt is due at once. Otherwise it is due once
     * REPEAT_MS, 604,800,000 ms, has passed.
     */
    fun due(supported: Boolean, isOn: Boolean, askedAt: Long, now: Long) =
        supported && !isOn && (askedAt == 0L || now - askedAt >= REPEAT_MS)

    /** Known browsers by package name, with their display names, in
     *  preference order. */
    val BROWSERS = listOf(
        "com.brave.browser" to "Brave",
        "com.brave.browser_beta" to "Brave",
        "com.brave.browser_nightly" to "Brave",
        "com.android.chrome" to "Chrome",
        "com.chrome.beta" to "Chrome",
    )

    /** The first entry of BROWSERS that is installed, or null. */
    fun browser(installed: (String) -> Boolean): Pair<String, String>? =
        BROWSERS.firstOrNull { installed(it.first) }

    /** One line telling where the switch is in the named browser. */
    fun browserLine(name: String): String =
        "One switch in $name: Settings, Autofill and passwords, Autofill using another service."

    // -- Third-party autofill mode, per browser, read from a content provider --

    const val PROVIDER_SUFFIX = ".AutofillThirdPartyModeContentProvider"
    const val STATE_PATH = "autofill_third_party_mode"
    const val STATE_COLUMN = "autofill_third_party_state"

    fun stateUri(pkg: String): String = "content://$pkg$PROVIDER_SUFFIX/$STATE_PATH"

    /** The mode as read: 0 is off, 1 is on, anything else is unknown. */
    enum class ThirdParty { ON, OFF, UNKNOWN }

    /** Reads the mode from the first row; no cursor, no column, no row
     *  or a failed read is UNKNOWN. */
    fun readState(c: StateCursor?): ThirdParty {
        if (c == null) return ThirdParty.UNKNOWN
        return try {
            val i = c.columnIndex(STATE_COLUMN)
            // A missing column gives a negative index, so it is checked before any row is read.
            if (i >= 0 && c.moveToFirst()) {
                // Only 0 and 1 have a meaning. Any other value is UNKNOWN and is never taken as
                // on.
                when (c.getInt(i)) {
                    0 -> ThirdParty.OFF
                    1 -> ThirdParty.ON
                    else -> ThirdParty.UNKNOWN
                }
            } else {
                ThirdParty.UNKNOWN
            }
        } catch (e: Exception) {
            // Any exception from the cursor, for example from a failed read, gives UNKNOWN instead
            // of reaching the caller.
            ThirdParty.UNKNOWN
        }
    }

    /** The words a row shows for a state. */
    fun stateWords(s: ThirdParty): String = when (s) {
        ThirdParty.ON -> "On"
        ThirdParty.OFF -> "Needs one switch"
        ThirdParty.UNKNOWN -> "Open it to check"
    }

    /** An installed browser with its package, name and mode. */
    class Installed(val pkg: String, val name: String, val state: ThirdParty)

    /** Whether the browser card is due: the state is known and not on, the
     *  user has not marked it done, and it was never closed or closed at
     *  least REPEAT_MS ago. */
    fun browserCardDue(state: ThirdParty?, done: Boolean, closedAt: Long, now: Long): Boolean =
        state != null && state != ThirdParty.ON &&
            !done && (closedAt == 0L || now - closedAt >= REPEAT_MS)

    /** A state that cannot be read needs a button to mark it done by hand. */
    fun needsDoneButton(state: ThirdParty?): Boolean = state == ThirdParty.UNKNOWN

    /** What it takes to read the mode off a provider. */
    interface StateCursor {
        fun columnIndex(name: String): Int
        fun moveToFirst(): Boolean
        fun getInt(index: Int): Int
    }
}
