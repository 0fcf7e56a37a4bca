package org.zalvotix.vault.core

/**
 * Unscrambles the words a key was labelled with.
 */
class KeyLabel(val user: String, val device: String, val account: String?, val spare: Boolean) {

    /** The words on the label. */
    val words: String get() = if (spare) "$user \u00b7 spare" else listOfNotNull(user, device, account).joinToString(" \u00b7 ")

    companion object {
        // The leading group is greedy, so "x-bob-phone-2-root" gives user "bob", device "phone 2",
        // account "root"; a prefix is required.
        private val full = Regex("^(.+)-([a-z0-9]+)-((?:phone|tablet|laptop|computer)(?:-\\d+)?)-(libreportal|root|health|unlock)$")
        private val spareRe = Regex("^(.+)-([a-z0-9]+)-spare$")

        /** The parsed label. Null when the label matches neither form. */
        fun parse(label: String): KeyLabel? {
            // The patterns are lowercase only, so mixed-case labels match only after this.
            val l = label.trim().lowercase()
            full.matchEntire(l)?.let {
                // Hyphens in the device become spaces, so "phone-2" reads "phone 2".
                return KeyLabel(it.groupValues[2], it.groupValues[3].replace("-", " "), it.groupValues[4], false)
            }
            spareRe.matchEntire(l)?.let {
                return KeyLabel(it.groupValues[2], "", null, true)
            }
            return null
        }
    }
}
