package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultChange
import org.zalvotix.admin.vpn.VaultRecord
import org.zalvotix.admin.vpn.VaultServer
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.SystemNames
import org.zalvotix.vault.core.VaultItem
import org.zalvotix.vault.core.newest

// what the vault already knows, for the app that asks, read straight off it.
class ModelControl(private val vaultModel: VaultModel) : ControlPort {
    override val hasVault get() = vaultModel.hasConnector()
    override val unlocked get() = vaultModel.keyring != null
    override val version get() = "0.1.78"

    // every vault is up.
    override val ready get() = vaultModel.vaultsReady()

    // sure when the server's vault has settled.
    private fun sureOf(v: ServerView): Boolean = vaultModel.settled(v)

    // logs the answer given to the app and why, and returns it.
    private fun said(what: String, sure: Boolean, why: String): Boolean {
        KeyLog.info(
            "answer to the app for $what: ${if (sure) "none (sure)" else "unsure"}: $why")
        return sure
    }

    // whether the phone is sure of what it holds for one server, with the reason
    // written to the log.
    override fun sure(serverId: String): Boolean {
        if (!ready) return said(serverId, false, "vaults are still opening")
        // any listed vault still pending makes the answer unsure, whatever this server's state;
        // only the first pending reason is logged.
        vaultModel.listedPending().firstOrNull()?.let { return said(serverId, false, it) }
        vaultModel.viewNow(serverId)?.let { v ->
            return said(serverId, sureOf(v),
                if (sureOf(v)) "its vault is open" else "its vault is not open") }
        // keys kept on the device for a server that has no vault.
        if (vaultModel.noVaultKinds(serverId).isNotEmpty())
            // this is checked only after no view exists, so an open vault for the server always
            // decides first.
            return said(serverId, true, "kept on this device")
        // no vault knows this server: the answer comes from the app's list.
        val a = vaultModel.linkAnswers()
        return said(serverId, a, if (a)
            "no vault for it, every listed vault is open" else "the app's list did not answer")
    }

    // yes only when every vault is settled.
    override fun sureAll(): Boolean {
        if (!ready) return said("any company", false, "vaults are still opening")
        vaultModel.listedPending().firstOrNull()?.let { return said("any company", false, it) }
        // toList takes a copy, so the check runs over a fixed set of servers.
        val list = vaultModel.servers.toList()
        // all() is true on an empty list, so with no servers and nothing pending the answer is
        // sure.
        val allOpen = list.all(::sureOf)
        return said("any company", allOpen, if (allOpen) "every vault is open" else "a vault is not open")
    }

    // knows a server when a vault is open for it, or keys are kept on the device
    // for it. reads "no" when it cannot say yes.
    override fun knows(serverId: String): Boolean =
        quick({ vaultModel.serverFor(serverId) != null
            || vaultModel.noVaultKinds(serverId).isNotEmpty() }, {
            // this runs when the model gives no answer within QUICK_MS, fails, or returns null, so
            // a "no" from the model is asked again of the plain view. if both fail, the answer is
            // false.
            vaultModel.viewNow(serverId) != null
                || vaultModel.noVaultKinds(serverId).isNotEmpty() }) ?: false

    // answer through the model when it is free within QUICK_MS, else read the
    // plain view.
    private fun <T> quick(work: () -> T?, now: () -> T?): T? =
        vaultModel.callWithin(QUICK_MS, work)?.getOrNull() ?: (runCatching { now() }.getOrNull())

    private fun <T> call(work: () -> T): T =
        LinkCalls.incoming { vaultModel.call(work) }

    override fun servers(): List<VaultServer> = serversNow()

    /**
     * any failure reading the revision reads as null.
     */
    override val rev: String? get() = runCatching { vaultModel.serverItemsRev() }.getOrNull()

    // the latest change of this server's disk, root and key entries.
    override fun changes(serverId: String): List<VaultChange>? = quick({
        val v = vaultModel.serverFor(serverId) ?: return@quick null
        changesOf(v.vault.items(), serverId)
    }, { vaultModel.viewNow(serverId)?.let { changesOf(it.items, serverId) } })

    private fun changesOf(
        items: List<VaultItem>,
        serverId: String,
    ): List<VaultChange> {
        val own = items.filter { it.orgId.isEmpty() }
        // the key is picked by ref, then by name or former name, then the only key. with several
        // keys and no match there is no key change.
        val key = own.filter { it.kind == Kind.SERVER_KEY && it.secret.isNotEmpty() }
            .let { ks ->
                ks.filter { it.ref == serverId }.newest()
                    ?: ks.filter { it.name == serverId || it.was == serverId }.newest()
                    ?: ks.singleOrNull()
            }
        // the order is disk, root, key. a disk entry whose ref is "disk:pending" is skipped, and
        // an entry with an empty change time is dropped.
        return listOf(
            own.filter { it.kind == Kind.DISK && it.ref != "disk:pending" }.newest()
                ?.let { "disk" to it },
            own.filter { it.kind == Kind.ROOT }.newest()?.let { "root" to it },
            key?.let { "key" to it },
        ).filterNotNull().mapNotNull { (k, i) ->
            val at = Changed.at(i).takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            val (by, who) = Changed.by(i)
            VaultChange(k, at, by, who)
        }
    }

    /**
     * addresses must not be empty, because first() throws on an empty list.
     */
    private fun serversNow() = vaultModel.servers.toList().map { v ->
        VaultServer(
            v.conn.id,
            v.name,
            VaultModel.hostOf(v.conn.addresses.first()),
            22,
            emptyList(),
            !v.conn.separate
        )
    }

    // the kind each surface asks for: disk, root or company; any other word reads
    // as the server key.
    private fun kindOf(k: String) = when (k) {
        "disk" -> Kind.DISK
        "root" -> Kind.ROOT
        "company" -> Kind.COMPANY_KEY
        else -> Kind.SERVER_KEY
    }

    override val siteGroups: List<Set<String>> get() = call { vaultModel.siteGroups() }

    // the newest secret of a kind for a server, and null when it is not known.
    override fun secret(serverId: String, kind: String): String? = quick({
        // a server without a vault falls back to the secret kept on the device. an empty secret
        // reads as null.
        val v = vaultModel.serverFor(serverId) ?: return@quick vaultModel.noVaultSecret(serverId, kind)
        v.vault.items().filter { it.kind == kindOf(kind) }.newest()?.secret?.ifEmpty { null }
    }, {
        val v = vaultModel.viewNow(serverId)
            ?: return@quick vaultModel.noVaultSecret(serverId, kind)
        v.items.filter { it.kind == kindOf(kind) }.newest()?.secret?.ifEmpty { null }
    })

    // this server's own login key, resolved from an already-read list of items:
    // by ref, then by name, then the only key there is.
    private fun ownKey(items: List<VaultItem>, serverId: String): String? {
        val own = items.filter { it.kind == Kind.SERVER_KEY && it.secret.isNotEmpty() }
        return (own.filter { it.ref == serverId }.newest()
            ?: own.filter { it.name == serverId || it.was == serverId }.newest()
            ?: own.singleOrNull())?.secret
    }

    override fun loginKey(serverId: String): String? = quick({
        // with no vault, the key kept on the device is returned, and ownKey is not used.
        if (vaultModel.serverFor(serverId) == null) return@quick vaultModel.noVaultKey(serverId)
        ownKey(vaultModel.serverFor(serverId)?.vault?.items() ?: emptyList(), serverId)
    }, {
        val v = vaultModel.viewNow(serverId)
            ?: return@quick vaultModel.noVaultKey(serverId)
        ownKey(v.items, serverId)
    })

    // a company key by account, from the first server that holds one, else the
    // one kept on the device.
    override fun accountKey(account: String): String? = quick({
        // servers are tried in order. the first server holding a match wins, even when a later one
        // has a newer key.
        for (v in vaultModel.servers) {
            val hit = v.vault.items()
                .filter { it.kind == Kind.COMPANY_KEY && it.account == account && it.secret.isNotEmpty() }.newest()
            if (hit != null) return@quick hit.secret
        }
        vaultModel.deviceCompany(account) // kept while no server existed
    }, {
        // the fallback reads each server's cached items, which save refreshes after every write.
        for (live in vaultModel.servers.toList()) {
            val hit = live.items
                .filter { it.kind == Kind.COMPANY_KEY && it.account == account && it.secret.isNotEmpty() }.newest()
            if (hit != null) return@quick hit.secret
        }
        vaultModel.deviceCompany(account)
    })

    // the clock the app ticks: locks the vault once it has been idle too long.
    override fun tick() { vaultModel.checkAutoLock() }

    // first run: creates the keyring under this password.
    override fun firstKeyring(password: String, code: String): String? =
        vaultModel.firstKeyring(password, code)

    // a line the app asks to record goes into the activity log.
    override fun audit(line: String) { vaultModel.later { vaultModel.activity.add(line) } }

    // a decision already made is handed over at once; with the screen off and no
    // answerer the request is parked and ASK returned; otherwise the phone asks.
    override fun gate(kind: String, subject: String, task: String): Gate {
        // take hands over a parked decision, so it is used only once.
        vaultModel.gate.take(kind, subject)?.let { return it }
        if (vaultModel.allowedForever(kind, subject)) return Gate.ALLOW
        val title = vaultModel.useKeyTitle(kind, subject)
        val body = vaultModel.useKeyBody(kind, subject, task)
        // nobody can answer a dialog now: park the request for later.
        if (!vaultModel.screenOn && vaultModel.autoAnswer == null) {
            // the task is cut to 120 characters before it is parked.
            vaultModel.gate.queue(GateItem(kind, subject, task.take(120)))
            return Gate.ASK
        }
        return if (vaultModel.ask(title, body, nudge = NudgeText.allow(NudgeText.thing(kind),
                vaultModel.useKeyName(kind, subject)))) {
            // allow always: remember it for the next gate call.
            vaultModel.rememberAllow(kind, subject)
            Gate.ALLOW
        } else Gate.REFUSED
    }

    // writes the app sends, into the vault filed under serverId, stamped from
    // the app. returns null when there is nowhere to write, else a waiting notice
    // or "".
    override fun save(serverId: String, account: String, records: List<VaultRecord>): String? = call {
        // a blank serverId means no server is given. company keys then go to holders, and any
        // other record returns null at the check below.
        val given = if (serverId.isBlank()) null else vaultModel.serverFor(serverId)

        // a named server without a vault: the key, disk and root records, each
        // with a value, are kept on the device; anything else is refused.
        if (serverId.isNotBlank() && given == null) {
            val recognized = setOf("key", "disk", "root")
            // every record is checked before any is kept. one bad or empty record refuses the
            // whole batch.
            if (records.isEmpty() || records.any { it.kind !in recognized || it.value.isEmpty() }) return@call null
            records.forEach { r ->
                val name = r.label.ifBlank { if (r.kind == "key") serverId else kindOf(r.kind).title }
                vaultModel.keepNoVault(serverId, r.kind, name, r.value)
            }
            return@call ""
        }

        var waiting: String? = null
        records.forEach { r ->
            val kind = kindOf(r.kind)
            // a company key goes to the given server, else to every server that
            // already holds this account's key, else it is kept on the device.
            if (r.kind == "company") {
                val label = r.label.ifBlank { account }
                // a given server takes the key alone. otherwise it goes to every server that
                // already holds an entry of this account.
                val holders = when { given != null -> listOf(given); else ->
                    vaultModel.servers.filter { v ->
                        v.vault.items().any { it.kind == kind && it.account == account }; }; }
                if (holders.isEmpty()) {
                    vaultModel.setDeviceCompany(account, label, r.value)
                    vaultModel.activity.add("Kept the key of $account until a server exists")
                } else holders.forEach { v ->
                val recent = v.vault.items().filter { it.kind == kind && it.account == account }.newest()
                // an unchanged secret is not saved again, so no new stamp is written.
                if (recent?.secret == r.value) return@forEach // already current
                val saved = v.vault.save(Changed.stamp(
                    (if (recent == null)
                        SystemNames.fresh(v.vault, kind, label, account, r.value, vaultModel.tidyContext(v))
                    else recent.copy(secret = r.value)),
                    "app"))
                // with several waiting servers only the last notice is kept.
                if (saved is Saved.Waiting) waiting = "Waiting to save to ${v.name}"
                // the cached items and waiting state are refreshed so the quick fallback reads
                // what was just saved.
                v.items = v.vault.items(); v.waiting = v.vault.waiting
                vaultModel.activity.add("Saved the key of $account for ${v.name}") }
                return@forEach
            }
            // records handled before this one stay saved when null is returned here.
            val v = given ?: return@call null // a key, disk or root needs a server
            val name = if (r.kind == "key") r.label.ifBlank { serverId }
                else r.label.ifBlank { kind.title }
            // the entry owning the ref the label maps to comes first, then one
            // with this name.
            val ref = SystemNames.refOf(kind, name)
            val items = v.vault.items()
            // when refOf gives null, the ref lookup matches nothing and the name lookup decides.
            val recent = items.filter { it.kind == kind && ref != null && it.ref == ref }.newest()
                ?: items.filter { it.kind == kind && (it.name == name || it.was == name) }.newest()
            if (recent?.secret == r.value) return@forEach
            val saved = v.vault.save(Changed.stamp(
                (if (recent == null)
                    SystemNames.fresh(v.vault, kind, name, "", r.value, vaultModel.tidyContext(v))
                else recent.copy(secret = r.value)),
                "app"))
            if (saved is Saved.Waiting) waiting = "Waiting to save to ${v.name}"
            vaultModel.activity.add("Saved the ${kind.title.lowercase()} for ${v.name}")
            v.items = v.vault.items(); v.waiting = v.vault.waiting
        }
        // "" means every write finished, or there was nothing to change.
        waiting ?: ""
    }

    // a sign-in with no authenticator seed.
    override fun saveLogin(
        loginId: String, name: String, username: String, site: String, password: String,
    ): String? = call {
        vaultModel.saveSignIn(loginId, name, username, site, password)
    }

    // a sign-in with an authenticator seed.
    override fun saveLogin(
        loginId: String, name: String, username: String, site: String,
        password: String, totp: String?,
    ): String? = call {
        vaultModel.saveSignIn(loginId, name, username, site, password, totp)
    }

    // the ids among those asked for that this phone holds: entry ids, and
    // "server:kind" under the server id or its link id.
    override fun held(ids: List<String>): List<String> = call {
        val held = hashSetOf<String>()
        vaultModel.servers.forEach { v ->
            v.vault.items().forEach { i ->
                held += i.id
                // every kind other than disk, root and company is reported as "key".
                val k = when {
                    i.kind == Kind.DISK -> "disk"
                    i.kind == Kind.ROOT -> "root"
                    i.kind == Kind.COMPANY_KEY -> "company"
                    else -> "key"
                }
                held += "${v.conn.id}:$k"
                // the same kinds are also held under the link id, so either id matches.
                v.linkId?.let { held += "$it:$k" }
            }
        }
        // kinds kept on the device for a server without a vault are held too.
        ids.filter { id ->
            val server = id.substringBeforeLast(':'); val kind = id.substringAfterLast(':')
            // the split is at the last ':'. for example, "a:b:disk" gives server "a:b" and kind
            // "disk". an id without ':' uses the whole id for both.
            kind in vaultModel.noVaultKinds(server) }.forEach { held += it }
        // the result keeps the order and any repeats of the ids asked for.
        ids.filter { it in held }
    }

    // every login entry across the servers' vaults.
    override fun logins(): List<VaultItem> = call {
        vaultModel.servers.flatMap { v -> v.vault.items().filter { it.kind == Kind.LOGIN } }
    }

    override fun forget(serverId: String): Boolean = call {
        val v = vaultModel.serverFor(serverId)
        if (v == null) false else {
            // the model forgets by the resolved connection id, not by the id passed in.
            vaultModel.forget(v.conn.id)
            true
        }
    }

    override fun wantsUnlock(what: String) {
        // the reason is set before the screen comes forward so it is already there to show.
        vaultModel.unlockReason = "The ZalvoTix app is asking to continue: $what"
        vaultModel.platform.bringForward(if (vaultModel.hasConnector()) NudgeText.locked() else NudgeText.noVault())
    }

    private companion object {
        /**
         * the time the model gets to answer before the plain view is read.
         */
        const val QUICK_MS = 2500L
    }
}
