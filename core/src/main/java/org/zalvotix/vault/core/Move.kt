package org.zalvotix.vault.core

/** The result of a move: already there, moved, or refused with its reason. */
sealed class Move {
    object Already : Move()
    object Moved : Move()
    /**
     * Only a refusal carries a reason; the other two outcomes are single objects.
     */
    class Refused(val why: String) : Move()
}
