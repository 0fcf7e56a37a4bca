package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest
import org.zalvotix.admin.vpn.VaultWebLogin
import org.zalvotix.admin.vpn.VaultWire
import org.zalvotix.admin.web.WebMatch
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.OnePass
import org.zalvotix.vault.core.Totp

/**
 * Turns a request from another app into a wire reply, reading and saving
 * through the port. Reads that need the user go through the port's gate
 * (question); a locked or missing vault asks the port to be unlocked.
 */
class ControlHandler(private val port: ControlPort) {

    private val K_TOTP = "totp"
    private val M_FIRSTKEYRING = "firstkeyring"
    private val K_PASSWORD = "password"
    private val K_CODE = "code"

    private fun reply(
        r: VaultReply,
    ): String = VaultWire.reply(r)

    private fun fail(e: String): String = reply(VaultReply(ok = false, error = e))

    fun handle(method: String?, json: String?, caller: Caller? = null): String {
        // A blank body stands for an empty request, but one that fails to parse is answered before
        // the port is ticked.
        val req = if (json.isNullOrBlank()) VaultRequest() else VaultWire.parseRequest(json)
            ?: return fail("That request wasn't understood.")
        // Every request ticks the port before anything else.
        port.tick()
        // Creating the first keyring is the one request that needs no open vault.
        if (method == M_FIRSTKEYRING) return firstKeyring(req, caller)
        if (method == "hello") {
            val open = port.unlocked
            return reply(
                VaultReply(
                    ok = true,
                    hasVault = port.hasVault,
                    unlocked = open,
                    ready = open && port.ready,
                    version = port.version,
                    rev = if (open) runCatching { port.rev }.getOrNull() else null,
                ),
            )
        }
        // Unknown or null methods are turned away before any vault state is checked, so they never
        // learn whether a vault exists or is locked.
        if (method !in setOf(
                "servers",
                "disk",
                "root",
                "save",
                "has",
                "forget",
                "key",
                "account",
                "changes",
            ) + VaultControl.WEB_METHODS
        ) {
            return fail("unknown")
        }
        val web = method in VaultControl.WEB_METHODS
        if (!port.hasVault) {
            // Web methods never prompt an unlock; they only get the failure code.
            if (!web) port.wantsUnlock(what(method, req))
            return fail("no-vault")
        }
        if (!port.unlocked) {
            if (!web) port.wantsUnlock(what(method, req))
            return fail("locked")
        }
        // Web sign-in only reaches an https page or one of the private hosts
        // named in the request (checked by WebMatch); a caller is gated on that host.
        if (web) {
            // With no caller this check is skipped, but webLogin repeats the host check on its
            // own, so no page outside https or the private hosts is ever answered.
            if (caller != null) {
                val allow = req.privateHosts.map { it.trim().lowercase() }.toSet()
                val host = WebMatch.pageHost(req.site, allow)
                    ?: return fail(
                        "Only an https page, or a page on one of your own servers' " +
                            "private addresses, can be signed in.",
                    )
                question(caller, "web", host, "sign in to $host")?.let { return it }
            }
            return webLogin(method!!, req)
        }
        // A caller that isn't automatic is gated on the server or account it reads.
        if (caller != null && !caller.auto && method in setOf("key", "disk", "account")) {
            val subject = if (method == "account") req.account else req.serverId
            if (subject.isNotBlank()) {
                // The "account" method is gated under the kind "company".
                val kind = if (method == "key") "key" else if (method == "disk") "disk" else "company"
                question(caller, kind, subject, req.task.take(120))?.let { return it }
            }
        }
        return when (method) {
            "servers" -> reply(VaultReply(ok = true, servers = port.servers()))
            "disk", "root" -> {
                val kind = if (method == "disk") "disk" else "root"
                if (req.serverId.isBlank()) return fail("unknown")
                if (!port.knows(req.serverId)) {
                    // An unknown server is reported as "unknown" only when the port is sure of it;
                    // otherwise the answer is "not-ready".
                    return fail(if (port.sure(req.serverId)) "unknown" else "not-ready")
                }
                // The secret is looked up before the gate, so a missing password fails without
                // asking the user.
                val pw = port.secret(req.serverId, kind)
                    ?: return fail(
                        if (port.sure(req.serverId)) {
                            "There is no ${
                                if (kind == "disk") {
                                    "disk"
                                } else {
                                    "root"
                                }
                            } password saved for that server."
                        } else {
                            "not-ready"
                        },
                    )
                // A root password always goes through the gate; only a genuine
                // caller's read is handed over to the log.
                if (kind == "root") {
                    question(caller, kind, req.serverId, req.task.take(120))?.let { return it }
                    // handedOver logs only automatic callers, so a root read is logged only for a
                    // caller that is both genuine and automatic.
                    if (caller != null && caller.genuine) {
                        handedOver(caller, "the root password of", req.serverId)
                    }
                } else {
                    handedOver(caller, "the disk password of", req.serverId)
                }
                reply(VaultReply(ok = true, password = pw))
            }
            "key" -> {
                if (req.serverId.isBlank()) return fail("unknown")
                if (!port.knows(req.serverId)) {
                    return fail(if (port.sure(req.serverId)) "unknown" else "not-ready")
                }
                val key = port.loginKey(req.serverId)
                    ?: return fail(
                        if (port.sure(req.serverId)) {
                            "There is no login key saved for that server."
                        } else {
                            "not-ready"
                        },
                    )
                handedOver(caller, "the login key of", req.serverId)
                reply(VaultReply(ok = true, password = key))
            }
            "account" -> {
                if (req.account.isBlank() || req.account.length > 200) return fail("unknown")
                // A company account's key, by its account name.
                val key = port.accountKey(req.account)
                    ?: return fail(if (port.sureAll()) "There is no key saved for that account." else "not-ready")
                handedOver(caller, "the key of", req.account)
                reply(VaultReply(ok = true, password = key))
            }
            "changes" -> {
                if (req.serverId.isBlank()) return fail("unknown")
                val changes = port.changes(req.serverId)
                    ?: return fail(if (port.sure(req.serverId)) "unknown" else "not-ready")
                reply(VaultReply(ok = true, changes = changes))
            }
            "has" -> {
                // Ids past the first 500 are dropped without an error.
                val ids = req.ids.take(500)
                reply(VaultReply(ok = true, held = port.held(ids)))
            }
            "save" -> {
                if (req.records.any { it.kind == "login" }) {
                    // One stored sign-in: exactly one login record, with at most
                    // one 2-step key alongside and nothing else.
                    val login = req.records.singleOrNull { it.kind == "login" }
                        ?.takeIf { it.value.isNotEmpty() && it.value.length <= 1000 }
                        ?: return fail("Nothing valid to save.")
                    val totp = req.records.filter { it.kind == K_TOTP }
                    // Only the login and its 2-step records may be present. For example, [login,
                    // totp] gives 2 == 1 + 1 and is accepted, [login, totp, disk] gives 3 != 2,
                    // and two totp records break the second test.
                    if (req.records.size != 1 + totp.size || totp.size > 1) {
                        return fail("Nothing valid to save.")
                    }
                    // An empty or oversized 2-step key refuses the whole save.
                    if (totp.any { it.value.isEmpty() || it.value.length > 1000 }) {
                        return fail("Nothing valid to save.")
                    }
                    if (req.loginId.isBlank() || req.loginId.length > 200 ||
                        req.username.isBlank() || req.username.length > 200 ||
                        // Where the password gets typed later: anything that is
                        // not a readable web address is the same broken request.
                        req.site.isBlank() || req.site.length > 500 ||
                        WebMatch.hostOf(req.site) == null
                    ) return fail("Nothing valid to save.")
                    // The raw 2-step text is passed on as it came; it is not parsed here.
                    val totpText = totp.singleOrNull()?.value
                    val where = if (totpText == null) {
                        port.saveLogin(req.loginId, login.label.take(80), req.username, req.site, login.value)
                    } else {
                        port.saveLogin(
                            req.loginId,
                            login.label.take(80),
                            req.username,
                            req.site,
                            login.value,
                            totpText,
                        )
                    } ?: return fail("unknown")
                    // Only a successful save is audited, and the entry holds the id, never the
                    // secret.
                    port.audit(
                        if (totpText == null) {
                            "Kept the sign-in ${req.loginId}"
                        } else {
                            "Kept the sign-in ${req.loginId} with its 2-step key"
                        },
                    )
                    // An empty string from the port means the save happened; any other text is
                    // returned as the description with saved set to false.
                    reply(
                        VaultReply(
                            ok = true,
                            saved = where.isEmpty(),
                            description = where.ifEmpty { null },
                        ),
                    )
                } else {
                    val allowed = setOf("disk", "root", "key", "company")
                    if (req.records.isEmpty() || req.records.size > 20) {
                        return fail("Nothing valid to save.")
                    }
                    // A lone totp record is refused here because it is not among the allowed
                    // kinds.
                    if (req.records.any { it.kind !in allowed || it.value.isEmpty() }) {
                        return fail("Nothing valid to save.")
                    }
                    // A company key joins its company; every other kind rides on a
                    // server. The right id for the kind must be there, and non-blank.
                    if (req.records.any { if (it.kind == "company") req.account.isBlank() else req.serverId.isBlank() }) {
                        return fail("Nothing valid to save.")
                    }
                    val where = port.save(req.serverId, req.account, req.records)
                        ?: return fail("unknown")
                    reply(
                        VaultReply(
                            ok = true,
                            saved = where.isEmpty(),
                            description = where.ifEmpty { null },
                        ),
                    )
                }
            }
            else -> {
                // Only "forget" reaches this branch, since every other allowed method is handled
                // above.
                if (port.forget(req.serverId)) reply(VaultReply(ok = true)) else fail("unknown")
            }
        }
    }

    /**
     * Answers the web requests from the logins whose sites match the page:
     * their names for "weblogin", one login with its secret for "webfill",
     * and otherwise that login's current two-step code.
     */
    private fun webLogin(method: String, req: VaultRequest): String {
        val hosts = req.privateHosts.map { it.trim().lowercase() }.toSet()
        if (WebMatch.pageHost(req.site, hosts) == null) {
            return fail(
                "Only an https page, or a page on one of your own servers' " +
                    "private addresses, can be signed in.",
            )
        }
        val groups = port.siteGroups
        // Only entries of Kind.LOGIN can be offered to a page.
        val matching = port.logins().filter {
            it.kind == Kind.LOGIN && SiteGroups.matchesAny(req.site, it.sites, hosts, groups)
        }
        if (method == "weblogin") {
            // Names only: no password crosses with the list.
            return reply(
                VaultReply(
                    ok = true,
                    logins = matching.sortedBy { it.name.lowercase() }.take(20).map {
                        // The secret is sent as an empty string; the flag tells only whether a
                        // 2-step key parses.
                        VaultWebLogin(it.id, it.name, it.username, "", Totp.parse(it.totp) != null)
                    },
                ),
            )
        }
        // The login must be among those matching the page, so a login saved for another site can
        // never be filled or give a code here.
        val one = matching.firstOrNull { it.id == req.loginId } ?: return fail("unknown")
        if (method == "webfill") {
            return reply(
                VaultReply(
                    ok = true,
                    logins = listOf(
                        VaultWebLogin(
                            one.id,
                            one.name,
                            one.username,
                            one.secret,
                            Totp.parse(one.totp) != null,
                        ),
                    ),
                ),
            )
        }
        // Any web method other than "weblogin" and "webfill" gets the current code.
        val totp = Totp.parse(one.totp)
            ?: return fail("There is no authenticator key saved for that login.")
        // The code and its remaining window are worked out from the same second, so they always
        // agree.
        val seconds = port.nowSeconds()
        return reply(
            VaultReply(
                ok = true,
                totp = totp.code(seconds),
                totpWindow = totp.secondsLeft(seconds),
            ),
        )
    }

    /**
     * Null when the caller may go on, otherwise the failure to answer with.
     * A genuine caller is never asked.
     */
    private fun question(caller: Caller?, kind: String, subject: String, task: String): String? =
        if (caller != null && caller.genuine) null else when (port.gate(kind, subject, task)) {
            // "ask" means the gate is waiting on the user; the caller gets no secret this time.
            Gate.ASK -> fail("ask")
            Gate.REFUSED -> fail("refused")
            Gate.ALLOW -> null
        }

    /**
     * Logs a secret that went to an automatic caller without asking.
     */
    private fun handedOver(caller: Caller?, what: String, subject: String) {
        if (caller == null || !caller.auto) return
        // When no server has this id, as with an account name, the subject itself is written to
        // the log.
        val name = port.servers().find { it.id == subject }?.name ?: subject
        port.audit(
            "Gave ${caller.name} $what $name without asking " +
                "(process ${caller.pid}, ${caller.exe})",
        )
    }

    /**
     * Creates the first keyring from exactly one password record and one code
     * record. Only a genuine caller may, and only while there is no vault yet.
     */
    private fun firstKeyring(req: VaultRequest, caller: Caller?): String {
        if (caller == null || !caller.genuine) return fail("refused")
        val master = req.records.singleOrNull { it.kind == K_PASSWORD }?.value
        val codeText = req.records.singleOrNull { it.kind == K_CODE }?.value
        // Exactly one password and one code record are required, and a second record of either
        // kind makes the lookup null. The master password must be 12 to 128 characters long.
        if (req.records.size != 2 || master == null || codeText == null ||
            master.length < OnePass.MIN_PASSWORD || master.length > OnePass.MAX_PASSWORD
        ) return fail("Nothing valid to set up.")
        val code = OnePass.code(codeText) ?: return fail("Nothing valid to set up.")
        // The request is checked before the vault is, so a malformed request gets "Nothing valid
        // to set up." even when a vault already exists.
        if (port.hasVault) return fail("has-keyring")
        // The port returns null on success and an error text otherwise.
        return port.firstKeyring(master, code)?.let(::fail)
            ?: reply(VaultReply(ok = true))
    }

    private fun what(method: String?, r: VaultRequest): String = when (method) {
        "account" -> "a company key"
        "key" -> "a login key"
        "disk" -> "a disk password"
        "root" -> r.task.take(80).ifBlank { "a root password" }
        "save" -> "to save new passwords"
        else -> "to carry on"
    }
}
