package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The consent gate: one queued [pending] item plus one allow slot and
 * one deny slot, all timed on the injected monotonic clock. A pending
 * item and a denial expire after [pendingMs]; a grant after [grantMs].
 */
class ControlGate(
    private val mono: () -> Long,
    private val grantMs: Long = 60_000L,
    private val pendingMs: Long = 120_000L,
) {
    /** The queued item awaiting a decision; null when none. */
    var pending: GateItem? by mutableStateOf(null)
        private set

    private var pendingAt = 0L
    private var grant: GateItem? = null
    private var grantAt = 0L
    private var denied: GateItem? = null
    private var deniedAt = 0L

    /** Queue a request; its clock starts now. */
    fun queue(i: GateItem) {
        // This replaces any earlier pending item, since only one waits at a time.
        pending = i
        pendingAt = mono()
    }

    /** The pending item if it has not expired; an expired one is dropped. */
    fun livePending(): GateItem? {
        val p = pending ?: return null
        // The test is strictly greater: an item queued at 1000 with pendingMs 120000 is live
        // through 121000 and dropped at 121001.
        if (mono() - pendingAt > pendingMs) { pending = null; return null }
        return p
    }

    /** Grant the live pending item and clear it. */
    fun allow() {
        val i = livePending() ?: return
        grant = i
        grantAt = mono()
        pending = null
    }

    /** Deny the live pending item and clear it. */
    fun deny() {
        val i = livePending() ?: return
        denied = i
        deniedAt = mono()
        pending = null
    }

    /**
     * Consume a matching grant or denial for [kind]/[subject]. A match is
     * always consumed, but only decides while still fresh; grants are
     * checked first. Null when no fresh slot matches.
     */
    fun take(kind: String, subject: String): Gate? {
        grant?.let {
            if (it.same(kind, subject)) {
                val fresh = mono() - grantAt <= grantMs
                // The matching slot is emptied before the freshness test, so a grant decides at
                // most once and a stale one is thrown away rather than kept.
                grant = null
                if (fresh) return Gate.ALLOW
            }
        }
        denied?.let {
            if (it.same(kind, subject)) {
                // A denial stays fresh for pendingMs, not grantMs, so with the defaults a refusal
                // decides for 120 s while a grant decides for only 60 s.
                val fresh = mono() - deniedAt <= pendingMs
                denied = null
                if (fresh) return Gate.REFUSED
            }
        }
        return null
    }

    /** Drop the pending item and both decision slots. */
    fun clear() {
        pending = null
        grant = null
        denied = null
    }
}
