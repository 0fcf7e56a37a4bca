package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.PendingAllows

/**
 * Decides whether a peer may enter: listed peers pass; an unlisted one may get the owner asked, once at a time,
 * on a background worker.
 */
class EditionPeers(
    private val list: () -> List<AllowedApp>,
    private val store: AllowedAppsFile,
    private val pending: PendingAllows,
    private val ask: (Candidate) -> Boolean,
    private val now: () -> Long = System::currentTimeMillis,
    private val spawn: (() -> Unit) -> Unit = { Thread(it, "elberia-edition-ask").apply { isDaemon = true }.start() },
) {
    /** Whether a question is on screen right now; only one is asked at a time. */
    @Volatile
    private var asking = false

    /** "waiting" while a question for [key] is open, "declined" right after the owner said no, otherwise null. */
    fun stateOf(key: String): String? = when {
        // An open question takes precedence over an earlier decline.
        pending.waitingFor(key) -> "waiting"
        pending.declinedNow(key) -> "declined"
        else -> null
    }

    /**
     * Whether the peer is let in now. An unlisted peer is never let in on this call; with [wantsAsk] the owner is
     * asked in the background and a yes stores the peer for next time.
     */
    fun admit(who: Candidate, wantsAsk: Boolean): Boolean {
        if (list().any { it.key == who.key }) return true
        // While one question is out, other unlisted peers are turned away without one.
        if (!wantsAsk || asking) return false
        // No token means no question is started and the gate stays open.
        val token = pending.open(who) ?: return false
        asking = true
        spawn {
            try {
                if (ask(who)) { pending.accept(token); store.allow(who, now()) } else pending.decline(token)
            } catch (_: Throwable) {
                try { pending.decline(token) } catch (_: Throwable) {}
            } finally {
                // Cleared in finally so a thrown ask never leaves the gate shut.
                asking = false
            }
        }
        // The answer comes later; even a yes only helps a later call.
        return false
    }
}
