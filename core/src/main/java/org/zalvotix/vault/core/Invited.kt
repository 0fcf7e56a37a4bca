package org.zalvotix.vault.core

/**
 * Result of inviting someone by email address. Each case keeps the
 * address and name it was made for.
 */
sealed class Invited {
    data class ToCheck(val email: String, val name: String) : Invited()
    data class LinkSent(val email: String, val name: String) : Invited()
    data class NoMail(val email: String, val name: String) : Invited()
    /** The invite did not go through; [why] tells the reason, [detail] may add to it. */
    data class NoAccount(
        val email: String, val name: String, val why: Why, val detail: String = "") : Invited()
    data class AlreadyIn(val email: String, val name: String) : Invited()

    /**
     * Only NoAccount carries a Why; every other case is told apart by its type alone.
     */
    enum class Why { NOT_MADE, NOBODY, NOT_ASKED, NO_SUCH_ADDRESS }
}
