package org.zalvotix.vault.core

/**
 * What an offsite mirror's line says about it.
 */
enum class CopyHealth {
    /** Caught up with the main server, or ahead of it. */
    GOOD,

    /** Behind the main server, whose newest edit is still recent. */
    CATCHING_UP,

    /** Behind the main server for longer than catching up allows. */
    BEHIND,

    /** The mirror's updater reports itself stale. */
    STALE,

    /**
     * The mirror's updater reports failure or a version skew, or the answer
     * was unusable.
     */
    FAILING,

    /** The mirror's updater refused a backup older than what it already held. */
    OLDER_REFUSED,

    /** No answer. */
    UNREACHABLE,

    /** Something answered and refused. */
    REFUSED,

    /** Answered, but with a certificate that is not this box's. */
    WRONG_CERTIFICATE,

    /** The mirror answered, but there was no main server revision to compare against. */
    UNCHECKED,
}
