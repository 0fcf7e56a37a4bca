/*
 * Tracks the servers shown on the vault screen and works out where each Keyring entry lives.
 * Entries without a place get one from the app link, from the VPN place source, or from an address
 * the user types; placeFound then adds views for the newly placed entries in the saved order and
 * refreshes them. adoptLate handles servers that joined the link after the Keyring opened: it
 * first pulls the kept Keyring, then teaches entries that lack a server id by trying their saved
 * password. Timestamps from the injected mono clock throttle repeated pulls, sign-ins and
 * where-queries per server id, and only the view-facing values are Compose snapshot state.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.AppSeen
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.KeptOutcome
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.KeyringKeeper
import org.zalvotix.vault.core.Probe
import org.zalvotix.vault.core.PullResult
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.SidTeacher
import org.zalvotix.vault.core.VaultMaking

/**
 * mono is read as a millisecond clock, since the throttle windows below are 20, 60 and 80 seconds;
 * a null link makes adoptLate return early and makes the app lookup in askWhere yield nothing.
 */
class VaultModel(
    private val link: ZalvoTixLink?,
    private val mono: () -> Long,
    private val vpnPlaces: PlaceSource,
) {

    val servers: SnapshotStateList<ServerView> = mutableStateListOf()

    /**
     * While this is null, adoptLate does nothing, because the kept Keyring cannot be pulled
     * without it.
     */
    private var mainPw: String? = null

    /**
     * accessOf, refusedOnce and retried are keyed by connection id, and reopenWhereAccountChanged
     * clears all three so a rebuilt view starts fresh.
     */
    private val accessOf = HashMap<String, ServerAccess>()
    private val refusedOnce = HashSet<String>()
    private val retried = HashSet<String>()
    private val hiddenSids = HashSet<String>()
    /**
     * Set only when PullResult.of returns non-null, so an unsettled pull is tried again once its
     * 20-second window has passed; mayMake also hands it to VaultMaking.hold.
     */
    private val pulled = HashMap<String, PullResult>()
    private val pulledAt = HashMap<String, Long>()
    private val signedInAt = HashMap<String, Long>()
    /**
     * Keyed by link server id; it holds the last hold reason logged, so each reason is logged
     * once.
     */
    private val holdLogged = HashMap<String, String>()
    private val whereAt = HashMap<String, Long>()

    /**
     * For servers that joined the link after the Keyring was opened: read the kept Keyring
     * once, and failing that, teach an entry without a server id which server it is.
     */
    private fun adoptLate(list: List<VaultLinkServer>) {
        val k = keyring ?: return
        val main = mainPw ?: return
        val l = link ?: return
        // Collects whether the Keyring changed, so learnFromLink runs once after the loop rather
        // than once per server.
        var again = false
        for (ls in list) {
            val sid = ls.serverId?.takeIf { it.isNotBlank() } ?: continue
            // Only servers whose Keyring is ours, owned or ownKeyring, and that have no entry yet
            // are adopted.
            if (keepsMine(ls) && entriesOf(k, ls).isEmpty()) {
                val now = mono()
                if (pulled[sid] != PullResult.OPENED) {
                    // "Never" sits far enough in the past that the first try always runs.
                    if (now - (pulledAt[sid] ?: (Long.MIN_VALUE / 2)) >= 20_000L) {
                        pulledAt[sid] = now
                        // Any exception becomes a FAILED outcome, so one unreachable server does
                        // not stop the loop over the rest.
                        val outcome = try {
                            KeyringKeeper(k, carrier(l), main).pull(sid)
                        } catch (e: Exception) {
                            KeptOutcome(Kept.FAILED, "Can't reach it now.")
                        }
                        val r = PullResult.of(outcome)
                        if (r != null) {
                            pulled[sid] = r
                        }
                        KeyLog.info(
                            "server $sid joined later: kept Keyring read, ${outcome.state}" +
                                (if (outcome.merged) ", merged" else "") +
                                (if (r == null) " (will try again)" else "")
                        )
                        // A merge reloads the views, and setting again skips sid teaching for this
                        // server and every later one in this call.
                        if (outcome.merged) {
                            loadServers(k)
                            again = true
                        }
                    }
                }
                if (!again && entriesOf(k, ls).isEmpty()) {
                    // Halving Long.MIN_VALUE keeps the subtraction from overflowing: with now =
                    // 5_000, now - Long.MIN_VALUE would wrap negative, but now - Long.MIN_VALUE /
                    // 2 stays a huge positive value above 80_000.
                    if (now - (signedInAt[sid] ?: (Long.MIN_VALUE / 2)) >= 80_000L) {
                        signedInAt[sid] = now
                        val a = vaultAddress(ls)
                        if (a != null) {
                            // The predicate tries each raw entry's saved password against this
                            // server's vault address and account e-mail, and counts only
                            // Access.Opened as a match.
                            val taught = SidTeacher.teach(k, sid) { raw ->
                                ServerAccess(
                                    vaultFor(ServerConfig(raw.id, "A server", a, accountFor(ls) ?: "vault@elberia.invalid")),
                                    k,
                                ).openFromConnector() is Access.Opened
                            }
                            if (taught != null) {
                                KeyLog.info(
                                    "entry $taught had no server id: its saved password opens server $sid, so it is that server"
                                )
                                again = true
                            }
                        }
                    }
                }
            }
        }
        if (again) {
            learnFromLink(list)
        }
    }

    /** Whether the automatic set-up may make a vault for [s] now; logs why it waits once per reason. */
    private fun mayMake(k: Keyring, s: VaultLinkServer): Boolean {
        // Only owned servers that are not member vaults can be held back; every other server may
        // be made at once.
        if (s.owned && !isMemberVault(s)) {
            // A null reason from hold means nothing blocks set-up.
            val why = VaultMaking.hold(
                entriesOf(k, s).isNotEmpty(),
                s.keyringKept,
                accountFor(s) ?: "",
                s.serverId?.let { pulled[it] },
            ) ?: return true
            // Logging only when the reason changes keeps repeated checks from flooding the log.
            if (holdLogged[s.id] != why) {
                holdLogged[s.id] = why
                KeyLog.info("auto set-up waits for server ${s.serverId ?: s.id}: $why")
            }
            return false
        }
        return true
    }

    /** Rebuild the view of every placed server whose account e-mail no longer matches its entry. */
    private fun reopenWhereAccountChanged(k: Keyring) {
        // Iterating a copy lets servers[i] be replaced during the loop.
        for (v in servers.toList()) {
            val e = k.server(v.conn.id) ?: continue
            val now = k.resolve(e)
            // Unplaced entries are skipped; the e-mail comparison ignores case, so a change in
            // letter case alone does not rebuild the view.
            if (!now.unplaced && !now.email.equals(v.conn.email, ignoreCase = true)) {
                // indexOf finds the view again, and a view that is no longer in the list is
                // skipped.
                val i = servers.indexOf(v)
                if (i >= 0) {
                    accessOf.remove(v.conn.id)
                    refusedOnce.remove(v.conn.id)
                    retried.remove(v.conn.id)
                    // The new view keeps the old view's linkId.
                    val n = viewOf(k, e).also { it.linkId = v.linkId }
                    servers[i] = n
                    refresh(n)
                }
            }
        }
    }

    /** Add views for Keyring entries that now have a place, and update the not-here count. */
    private fun placeFound() {
        val k = keyring ?: return
        val have = servers.map { it.conn.id }.toSet()
        val found = k.servers.filter { !have.contains(it.id) && !k.resolve(it).unplaced }
        // notHere is recounted even when nothing new was found.
        notHere = k.servers.count { k.resolve(it).unplaced }
        if (found.isEmpty()) {
            return
        }
        val order = ServerOrder.parse(setting("order"))
        val views = found.map { viewOf(k, it) }
        // Existing and new views are sorted together by the saved order, then the list is replaced
        // in one clear and addAll.
        val all = ServerOrder.sort(servers.toList() + views, order) { it.conn.id }
        servers.clear()
        servers.addAll(all)
        // Only the new views are refreshed; existing ones keep their state.
        for (v in views) {
            refresh(v)
        }
    }

    private fun whereAddress(w: WhereReply): String? {
        if (!w.known) {
            return null
        }
        val address = w.vaultUrl.takeUnless { it.isBlank() }
            ?: w.addresses.firstOrNull { it.startsWith("http://") || it.startsWith("https://") }
        return address?.let { normalise(it) }
    }

    /** Ask the app and the VPN where each unplaced server lives, at most once a minute per server. */
    private fun askWhere() {
        val k = keyring ?: return
        for (raw in k.servers.filter { k.resolve(it).unplaced }) {
            // Entries without a server id cannot be asked about, and hidden ids are skipped.
            val sid = raw.sid ?: continue
            if (!hiddenSids.contains(sid)) {
                val now = mono()
                if (now - (whereAt[sid] ?: (Long.MIN_VALUE / 2)) >= 60_000L) {
                    whereAt[sid] = now
                    // The app is asked before the VPN, and the break keeps the first usable reply.
                    val asks: List<Pair<String, () -> WhereReply?>> = listOf(
                        "app" to { link?.where(sid) },
                        "vpn" to { vpnPlaces.where(sid) },
                    )
                    for ((src, ask) in asks) {
                        // A thrown exception and a null reply both fall through to the next
                        // source.
                        val w = try {
                            ask()
                        } catch (e: Exception) {
                            null
                        } ?: continue
                        val a = whereAddress(w) ?: continue
                        k.noteSeen(raw.id, AppSeen(sid, w.name.ifBlank { "A server" }, a, source = src))
                        break
                    }
                }
            }
        }
        // Runs even when nothing new was noted, so notHere stays current.
        placeFound()
    }

    /** Place [v] at the first typed candidate that answers, or at the first candidate if none does. */
    fun typeAddress(v: ServerView, typed: String) {
        io {
            val k = keyring ?: return@io
            val raw = k.server(v.conn.id) ?: return@io
            val all = addressCandidates(typed)
            val first = all.firstOrNull() ?: return@io
            // Any probe result other than UNREACHABLE counts as answering; if no candidate
            // answers, the first candidate is still recorded.
            val pick = all.firstOrNull { c ->
                vaultFor(ServerConfig(raw.id, v.name, c, "vault@elberia.invalid")).probe() != Probe.UNREACHABLE
            } ?: first
            k.noteTyped(raw.id, raw.sid, v.name, pick)
            placeFound()
        }
    }

    var addressMessage: String? by mutableStateOf(null)

    /** Try the typed address with every hidden entry that has a password; place the first that opens. */
    fun typeAddressForHidden(typed: String) {
        io {
            val k = keyring ?: return@io
            // Cleared first, so a message from an earlier attempt does not linger while this one
            // runs.
            addressMessage = null
            val hidden = k.servers.filter { k.resolve(it).unplaced && it.password != null }
            // Candidates form the outer loop, so an earlier candidate wins over a later one
            // whichever entry opens it.
            for (c in addressCandidates(typed)) {
                for (raw in hidden) {
                    val vault = vaultFor(ServerConfig(raw.id, "A server", c, "vault@elberia.invalid"))
                    if (ServerAccess(vault, k).openFromConnector() is Access.Opened) {
                        k.noteTyped(raw.id, raw.sid, "A server", c)
                        placeFound()
                        return@io
                    }
                }
            }
            addressMessage = "No vault in your Keyring opens at that address."
        }
    }

    class KeptStatus(val state: Kept, val note: String?, val at: Long)

    val keptStatus: SnapshotStateMap<String, KeptStatus> = mutableStateMapOf()

    var keepKeyring: Boolean by mutableStateOf(false)
        private set

    var keepWeak: Boolean by mutableStateOf(false)
        private set

    var keepMessage: String? by mutableStateOf(null)

    @Volatile
    private var keepDirty = false

    /**
     * Marks the Keyring for keeping, then runs placeAll through quiet.
     */
    fun keepSoon() {
        keepDirty = true
        quiet { placeAll() }
    }

    fun keepsMine(s: VaultLinkServer): Boolean = s.owned || s.ownKeyring

    private fun membersOwn(s: VaultLinkServer): Boolean = s.ownKeyring && !s.owned
}
