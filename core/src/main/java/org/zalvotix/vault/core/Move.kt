package org.zalvotix.vault.core

/** Resultado de mover: ya estaba, movido, o rechazado con su motivo. */
sealed class Move {
    object Already : Move()
    object Moved : Move()
    /**
     * Only a refusal carries a reason; the other two outcomes are single objects.
     */
    class Refused(val why: String) : Move()
}
