package org.zalvotix.vault.ui

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.AppSeen
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.GoneWatch
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.KeptOutcome
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.KeyringKeeper
import org.zalvotix.vault.core.LinkPick
import org.zalvotix.vault.core.ServerAccess

@StabilityInferred(parameters = 0)
class VaultModel(
    /** The app's server list, read over the link; null when there is no link. */
    private val link: ZalvoTixLink?,
    private val mono: () -> Long,
) {
    val servers = mutableStateListOf<ServerView>()
    private var mainPw: String? = null
    val linkServers = mutableStateListOf<VaultLinkServer>()
    /** Link-listed server id to what was found there. */
    val linkFound = mutableStateMapOf<String, Found>()
    /** An entry's server access, by entry id. */
    val accessOf = HashMap<String, ServerAccess>()
    /** Entry ids whose saved password was refused. */
    private val refusedOnce = HashSet<String>()
    private val retried = HashSet<String>()
    /** When each server's kept Keyring was last pulled for a refused entry. */
    private val refusedPullAt = HashMap<String, Long>()
    /** Last logged link-list signature. */
    private var loggedList: String? = null
    /** Server ids whose entries were hidden because the app no longer lists them. */
    private val hiddenSids = HashSet<String>()
    /** Tracks placed entries missing from the link list across passes. */
    private val goneWatch = GoneWatch()
    /** When each link-listed server was first seen. */
    private val firstSeenAt = HashMap<String, Long>()

    /** One link sweep: reads the app's server list and runs every follow-up step on it. */
    private fun refreshLinksNow() {
        val l = link ?: return
        // Any exception from the link counts as no answer. The list stays null, the shown servers
        // are kept and every follow-up step is skipped.
        val list = try {
            l.servers()
        } catch (e: Exception) {
            null
        }
        linkAnswered = list != null
        // Snapshot of entries refused when the sweep starts. Later steps may change refusedOnce,
        // but pullForRefused and retryRefused still see the snapshot. It is empty when the link
        // gave no answer.
        val held = if (list != null) refusedOnce.toSet() else emptySet()
        // First sight of each listed server.
        list?.forEach { ls -> firstSeenAt.getOrPut(ls.id) { mono() } }
        // The state list is replaced only when its content differs, so its observers are not
        // notified on an unchanged list.
        if (list != null && list != linkServers.toList()) {
            linkServers.clear()
            linkServers.addAll(list)
        }
        // Drop a found state that no longer matches whether the member vault is ready.
        list?.forEach { ls ->
            if (isMemberVault(ls)) {
                val f = linkFound[ls.id]
                if ((f == Found.VAULT && ls.memberVault != "ready")
                    || (f == Found.NONE && ls.memberVault == "ready")) linkFound.remove(ls.id)
            }
        }
        if (list != null) {
            learnFromLink(list)
            adoptLate(list)
            askWhere()
            probeLinked()
            autoPick()
            autoSetUp()
            autoBackup()
            autoCopyRetry()
            checkJoin()
            healKeyring()
            repickEntries()
            placeAll()
            forgotFlow()
            reopenMembers(list)
            // Read the kept Keyring for refused entries before retrying them.
            pullForRefused(held)
            retryRefused(held)
        }
    }

    /** For each entry whose saved password was refused, reads the Keyring kept on its
     *  ready member vault, at most once per 20 seconds per server, and reloads the
     *  entries when that merged anything. */
    private fun pullForRefused(held: Set<String>) {
        val k = keyring ?: return
        val main = mainPw ?: return
        val l = link ?: return
        if (!keepKeyring) return
        val refused = servers.filter {
            it.conn.id in held || it.conn.id in refusedOnce || it.access is Access.NeedsPassword
        }
        var merged = false
        for (v in refused) {
            val e = k.server(v.conn.id) ?: continue
            val sid = e.sid ?: continue
            val ls = linkServers.firstOrNull { it.serverId == sid && membersOwn(it) } ?: continue
            if (ls.memberVault != "ready") continue
            val now = mono()
            // A server never pulled falls back to half of Long.MIN_VALUE, so "now" minus it stays
            // positive and passes the 20-second gap without overflowing, as the full minimum
            // would.
            if (now - (refusedPullAt[sid] ?: (Long.MIN_VALUE / 2)) < 20_000L) continue
            refusedPullAt[sid] = now
            val o = try {
                KeyringKeeper(k, carrier(l), main).pull(sid)
            } catch (ex: Exception) {
                KeptOutcome(Kept.FAILED, "Can't reach it now.")
            }
            // The pulled Keyring changed this entry's password: drop the vault's copy
            // so the entry is retried with the newer one.
            val newer = o.merged && k.server(e.id)?.password != e.password
            KeyLog.info(
                "vault ${e.id}: saved password refused, the Keyring kept on server $sid" +
                    " was read: ${o.state}" + if (newer) ", it holds a newer password" else "",
            )
            if (newer) {
                v.vault.forgetCopy()
                // Clearing the retried mark lets retryRefused try this entry again with the newer
                // password.
                retried.remove(e.id)
                merged = true
            } else if (o.merged) merged = true
        }
        if (merged) {
            // Reloading rebuilds the entries from the Keyring, so the link list is taught again
            // afterwards.
            loadServers(k)
            learnFromLink(linkServers.toList())
        }
    }

    /** The entries one link-listed server stands for: by its server id or a former one,
     *  then by its link id, then by address or name. */
    private fun entriesOf(k: Keyring, ls: VaultLinkServer): List<ConnServer> {
        ls.serverId?.takeIf { it.isNotBlank() }?.let { sid ->
            val hit = k.servers.filter { e ->
                val s = e.sid
                // A former server id still matches, so entries survive a server id change.
                s != null && (s == sid || s in ls.formerIds)
            }
            if (hit.isNotEmpty()) return hit
        }
        // Backlinked to the link id.
        val byLink = k.servers.filter { e -> e.linkId == ls.id }
        if (byLink.isNotEmpty()) return byLink
        // Last resort: a placed entry with the same address or name.
        val address = vaultAddress(ls)
        return k.servers.filter { e ->
            val r = k.resolve(e)
            // Unplaced entries never match by address or name.
            !r.unplaced && ((address != null && r.addresses.any { it == address }) ||
                r.name == ls.name)
        }
    }

    /** Teaches the Keyring what the app lists: each entry owned by a listed server gets
     *  its server id, placement and account. */
    private fun learnFromLink(list: List<VaultLinkServer>) {
        val k = keyring ?: return
        logList(list)
        // Each entry answers to exactly one link row.
        val owner = LinkPick.owners(list, { it.serverId }, { ls -> learnFromLinkTeachable(k, ls) })
        for (ls in list) {
            val sid = ls.serverId?.takeIf { it.isNotBlank() }
            val mine = learnFromLinkTeachable(k, ls).filter { e -> owner[e.id] === ls }
            for (e0 in mine) {
                val known = e0.sid
                val e = if (sid != null && known != sid) {
                    k.put(e0.copy(sid = sid))
                    // If the entry is gone after the id change, it is skipped.
                    val fresh = k.server(e0.id) ?: continue
                    KeyLog.info(
                        "entry ${e0.id} matched server $sid, its id was " +
                            if (known == null) "not known yet" else "an older one",
                    )
                    fresh
                } else e0
                // A server listed again is no longer counted as hidden.
                sid?.let { hiddenSids.remove(it) }
                // The entry's own mail, unless it is the placeholder account.
                val kept = k.resolve(e).email.takeIf {
                    // The placeholder address is never kept as the entry's own mail. It is only
                    // used below when no account is known at all.
                    it.isNotBlank() && !it.equals("vault@elberia.invalid", ignoreCase = true)
                }
                if (k.noteSeen(
                        e.id,
                        AppSeen(
                            sid ?: e.sid, keptTitle(ls), vaultAddress(ls),
                            accountFor(ls) ?: kept ?: "vault@elberia.invalid",
                            ls.vaultCertSha256, ls.owned, ls.keyringKept,
                        ),
                    )) KeyLog.info(
                    "entry ${e.id} placed from the app's list (server ${sid ?: ls.id})",
                )
                accountFor(ls)?.let { k.noteAccount(e.id, it) }
            }
        }
        reopenWhereAccountChanged(k)
        // Hide entries whose servers the app no longer lists.
        hideGone(k, list)
        placeFound()
    }

    /** Logs the link list once per distinct signature. */
    private fun logList(list: List<VaultLinkServer>) {
        // The signature covers only id, server id and owned. Changes to other fields are not
        // logged again.
        val sig = list.joinToString(",") { "${it.id}:${it.serverId}:${it.owned}" }
        if (sig == loggedList) return
        loggedList = sig
        KeyLog.info(
            "link list received: ${list.size} servers (${list.count { it.owned }} owned)",
        )
    }

    /** Hides placed entries the app no longer lists; the vault and its password stay. */
    private fun hideGone(k: Keyring, list: List<VaultLinkServer>) {
        val listed = list.flatMap { entriesOf(k, it) }.map { it.id }.toSet()
        val candidates = k.places?.listPlaced() ?: emptyList()
        // Only rows that carry a server id are counted for goneWatch.
        val gone = goneWatch.pass(candidates, listed, list.count { !it.serverId.isNullOrBlank() })
        for (id in gone) {
            val sid = k.server(id)?.sid
            // The view and the access are dropped only when the entry was actually unplaced.
            if (k.unplace(id)) {
                servers.removeAll { it.conn.id == id }
                accessOf.remove(id)
                if (sid != null) hiddenSids.add(sid)
                KeyLog.info("entry $id hidden: the app no longer lists its server " +
                    "(${sid ?: "no id"}); the vault and its password are kept")
            }
        }
        // The count covers every unplaced entry, not just those hidden in this pass.
        if (gone.isNotEmpty()) setNotHere(k.servers.count { k.resolve(it).unplaced })
    }

}
