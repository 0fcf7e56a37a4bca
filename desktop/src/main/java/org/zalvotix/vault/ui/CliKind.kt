package org.zalvotix.vault.ui

import org.zalvotix.vault.core.Kind

/** The item kinds as named on the command line, each with the vault kind it maps to and a
 *  display title. */
enum class CliKind(val code: String, val kind: Kind, val title: String) {
    DISK("disk", Kind.DISK, "Disk unlock password"),
    ROOT("root", Kind.ROOT, "Root password"),
    /**
     * SIGNIN and SPARE share one vault kind, so that kind alone cannot tell them apart.
     */
    SIGNIN("signin", Kind.SERVER_KEY, "Sign-in key"),
    SPARE("spare", Kind.SERVER_KEY, "Spare sign-in key");

    /** True for the sign-in keys. */
    val isKey get() = this == SIGNIN || this == SPARE

    companion object {
        /**
         * Case and surrounding blanks are ignored; null or an unknown code gives null.
         */
        fun of(code: String?): CliKind? { val c = code?.trim()?.lowercase(); return entries.firstOrNull { it.code == c } }
        val WORDS = entries.joinToString("|") { it.code }
    }
}
