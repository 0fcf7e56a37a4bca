package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.CallerFacts
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.EditionAccess
import org.zalvotix.admin.vpn.PendingAllows
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultWire

/**
 * The phone's edition door. Decides whether a caller reaches the [ControlHandler], and if not, which reply it gets
 * instead; also carries the owner's answers to pending allow questions.
 */
class EditionDoor(
    private val store: AllowedAppsFile,
    val pending: PendingAllows,
    private val stockPkg: String,
    private val stockCert: String,
    private val stockCerts: Set<String> = setOf(stockCert),
    private val ownApps: List<OwnApp> = listOf(OwnApp("ZalvoTix", stockPkg, stockCerts, "", "")),
) {
    /** The own app this caller is on this uid, or null. */
    fun own(callingPackage: String?, uid: Int, facts: CallerFacts): OwnApp? =
        OwnApps.phone(callingPackage, uid, facts, ownApps)

    /** Whether the caller is one of the own apps. */
    fun isStock(callingPackage: String?, uid: Int, facts: CallerFacts): Boolean =
        own(callingPackage, uid, facts) != null

    /**
     * Answers one call: own apps go straight to the handler as a vouched [Caller]; everyone else passes [check] first
     * and gets the closed door's reply if it does not open.
     */
    fun answer(
        callingPackage: String?,
        uid: Int,
        pid: Int,
        facts: CallerFacts,
        method: String?,
        json: String?,
        port: () -> ControlPort,
        labelOf: (String) -> String? = { null },
    ): String {
        val own = own(callingPackage, uid, facts)
        // Own apps skip the check entirely; anyone else stops here unless the door opens.
        if (own == null) {
            (check(callingPackage, uid, facts, json, labelOf) as? Door.Closed)?.let { return VaultWire.reply(it.reply) }
        }
        // The port is built only after the door opens, so closed calls never create a handler.
        val handler = ControlHandler(port())
        // Only own apps are passed on as a vouched caller; a missing package name becomes an empty
        // string.
        val caller = if (own != null) Caller(true, pid, callingPackage ?: "", true, own.name) else null
        return handler.handle(method, json, caller)
    }

    /**
     * Opens for own apps and for callers the edition access allows; a refused caller is told so, an unknown one is
     * told it is not allowed, with the pending token and its waiting or declined state.
     */
    fun check(
        callingPackage: String?,
        uid: Int,
        facts: CallerFacts,
        json: String?,
        labelOf: (String) -> String? = { null },
    ): Door {
        // Edition info is null when parsing yields no request.
        val info = VaultWire.parseRequest(json)?.edition
        if (isStock(callingPackage, uid, facts)) return Door.Open
        return when (val v = EditionAccess.phone(callingPackage, uid, facts, store.all(), info, stockPkg, stockCert, labelOf)) {
            EditionAccess.Verdict.Stock, is EditionAccess.Verdict.Allowed -> Door.Open
            EditionAccess.Verdict.Refused -> Door.Closed(VaultReply(false, "refused"))
            is EditionAccess.Verdict.Unknown -> {
                // A token is opened only when the verdict asks, and opening may still give none.
                val token = if (v.ask) pending.open(v.who) else null
                // "waiting" when a token was just opened or a question is already open for this
                // key; otherwise "declined" right after a no, else no state.
                val state = if (token == null && !pending.waitingFor(v.who.key)) {
                    if (pending.declinedNow(v.who.key)) "declined" else null
                } else "waiting"
                Door.Closed(VaultReply(false, "not-allowed", token = token, state = state))
            }
        }
    }

    /** The candidate a pending question is about. */
    fun question(token: String?): Candidate? = pending.peek(token)

    /**
     * The owner said yes. The candidate's fingerprint must still be one of the certificates its package has now;
     * returns whether it was allowed.
     */
    fun allow(token: String?, facts: CallerFacts, now: Long): Boolean {
        val c = pending.accept(token) ?: return false
        // Fingerprints are compared ignoring case. The token is already accepted here, so a
        // certificate change since asking loses the allow without reopening the question.
        if (c.fingerprint.lowercase() !in facts.certsOf(c.key).map { it.lowercase() }) return false
        store.allow(c, now)
        return true
    }

    /** Not now. */
    fun notNow(token: String?) { pending.decline(token) }
}
