package org.zalvotix.vault.core

/** What opening a server's vault came to, as the user is shown it. */
sealed class Access {
    class Opened(
        val cached: Boolean,
        val healReport: SyncReport?,
        val viaCopy: String? = null,
        val copyAt: Long = 0,
    ) : Access() {
        val offline: Boolean get() = cached
        val report: SyncReport? get() = healReport
    }
    class Fixed(val message: String) : Access()
    class NeedsPassword(val attempts: Int, val hint: String?, val onCopy: String? = null) : Access()
    class NeedsCode(val rejected: Boolean = false, val totp: Boolean = true) : Access()
    class Unreachable(val cached: Boolean) : Access()
    class Problem(val message: String) : Access()
    object NotInvited : Access()
    object WaitingForAccount : Access()
    /** A Keyring entry that has no address to open. */
    object NoPlace : Access()
}
