package org.zalvotix.vault.core

/** A data key [dk] wrapped under the recovery key as [wrap], with its time [at]. */
data class RecoveryWrap(val dk: String, val wrap: String, val at: Long) {
    /**
     * Only the time is printed, keeping [dk] and [wrap] out of logs.
     */
    override fun toString() = "RecoveryWrap($at)"   // never the wrapped key
}
