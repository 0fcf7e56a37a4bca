package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Kept

class VaultModel(
    private val link: ZalvoTixLink?,
    private val mono: () -> Long,
) {
    private var mainPw: String? = null

    /** The servers reported over the ZalvoTix link. */
    val linkServers = mutableStateListOf<VaultLinkServer>()

    /** What placing the Keyring last did on a server, and when. */
    class KeptStatus(val state: Kept, val note: String?, val at: Long)
    private val keptStatus = mutableStateMapOf<String, KeptStatus>()

    /** Set when the Keyring changed, so the next placing round places it again on every server. */
    @Volatile private var keepDirty = false
    /** Keeps placing rounds from running side by side; a second one returns at once. */
    private val placing = java.util.concurrent.atomic.AtomicBoolean(false)

    /** The Keyring text fetched from a server, waiting to be opened. */
    private var fetched: String? = null
    /** The server the fetched Keyring came from. */
    private var fetchedFrom: VaultLinkServer? = null

    var forgotLine by mutableStateOf<String?>(null)
        private set
    private var forgotAskedAt = 0L
    private var forgotReplaced = false

    /** Why fetching the Keyring failed, or null. */
    var fetchMessage by mutableStateOf<String?>(null)
    var fetchRecovery by mutableStateOf(false)

    /** Linked servers of yours that have a server id. */
    private fun ownedServers(): List<VaultLinkServer> =
        linkServers.toList().filter { keepsMine(it) && !it.serverId.isNullOrBlank() }

    /** Sends Keyring requests over the link; a failure reads as unreachable. */
    private fun carrier(l: ZalvoTixLink) = org.zalvotix.vault.core.KeptCarrier { s, o, t, r ->
        try { l.keyring(s, o, t, r) }
        catch (_: Exception) { org.zalvotix.vault.core.KeptAnswer(false, "Can't reach it now.") }
    }

    /** Places the Keyring on each owned server that is due, in up to three rounds while changes keep coming in. */
    private fun placeAll() {
        val k = keyring ?: return
        val main = mainPw ?: return
        val l = link ?: return
        if (!keepKeyring) return
        // A second call while a placing round runs returns here at once; the finally block always
        // clears the flag, even after the early returns inside the try.
        if (!placing.compareAndSet(false, true)) return
        try {
            var rounds = 0
            do {
                // The flag is read and cleared before the round, so a change that arrives during
                // the round sets it again and brings one more round, up to three in all.
                val force = keepDirty
                keepDirty = false
                val owned = ownedServers()
                // No owned servers also clears the weak flag, so a stale warning doesn't stay.
                if (owned.isEmpty()) { keepWeak = false; return }
                val keeper = org.zalvotix.vault.core.KeyringKeeper(k, carrier(l), main)
                keepWeak = !keeper.strongEnough
                // With a main password judged not strong enough, nothing is placed on any server.
                if (keepWeak) return
                var merged = false
                for (s in owned) {
                    // Safe to unwrap: ownedServers keeps only servers with a non-blank id.
                    val sid = s.serverId!!
                    val st = keptStatus[sid]
                    val now = mono()
                    // A server is due when forced, never tried, placed over 30 minutes ago
                    // (1,800,000 ms), or failed or put off over 5 minutes ago (300,000 ms). Any
                    // other state waits for a forced round.
                    val due = force || st == null
                        || (st.state == Kept.PLACED && now - st.at > 30 * 60 * 1000)
                        || ((st.state == Kept.FAILED || st.state == Kept.LATER) && now - st.at > 5 * 60 * 1000)
                    if (!due) continue
                    // A thrown error is stored as FAILED, so the server is tried again after 5
                    // minutes.
                    val o = try { keeper.place(sid) }
                        catch (_: Exception) { org.zalvotix.vault.core.KeptOutcome(Kept.FAILED, "Can't reach it now.") }
                    // The time is taken before the call, so a slow call does not push back the
                    // next retry.
                    keptStatus[sid] = KeptStatus(o.state, o.note, now)
                    if (o.merged) merged = true
                    org.zalvotix.vault.core.KeyLog.info("Keyring on server $sid: ${o.state}${if (o.merged) ", merged" else ""}")
                }
                // A merge changed the Keyring, so the server list is rebuilt from it and matched
                // against the link again.
                if (merged) {
                    loadServers(k)
                    learnFromLink(linkServers.toList())
                }
            } while (keepDirty && ++rounds < 3)
        } finally {
            placing.set(false)
        }
    }

    /** The server id of the Keyring entry behind a view. */
    fun serverIdOf(v: ServerView): String? = keyring?.server(v.conn.id)?.sid

    /** Switches keeping the keyring on, or off. */
    fun switchKeepKeyring(on: Boolean) {
        putSetting("keepkeyring", if (on) "on" else "off")
        keepKeyring = on
        keepMessage = null
        if (on) keepSoon() else { io { removeKept() } }
    }

    /** Takes the Keyring off your servers and tells how that went. */
    private fun removeKept() {
        val k = keyring ?: return
        val main = mainPw ?: return
        val l = link
        // Clearing the statuses leaves every server untried, so switching keeping back on places
        // the Keyring everywhere again.
        keptStatus.clear()
        keepWeak = false
        val owned = ownedServers()
        if (l == null || owned.isEmpty()) {
            keepMessage = "No Keyring was kept on your servers."
            return
        }
        val keeper = org.zalvotix.vault.core.KeyringKeeper(k, carrier(l), main)
        val removed = mutableListOf<String>()
        val left = mutableListOf<String>()
        val failed = mutableListOf<String>()
        for (s in owned) {
            val r = try { keeper.remove(s.serverId!!).first }
                    catch (_: Exception) { org.zalvotix.vault.core.Removal.FAILED }
            when (r) {
                org.zalvotix.vault.core.Removal.REMOVED -> removed.add(s.name)
                org.zalvotix.vault.core.Removal.NOT_THIS_ONE -> left.add(s.name)
                org.zalvotix.vault.core.Removal.FAILED -> failed.add(s.name)
                // A server with nothing on it adds no sentence; if every server is like that, the
                // fallback message is shown.
                org.zalvotix.vault.core.Removal.NOTHING_THERE -> Unit
            }
        }
        val msg = listOfNotNull(
            if (removed.isNotEmpty()) "Removed your Keyring from ${listWords(removed)}." else null,
            if (left.isNotEmpty()) "The Keyring on ${listWords(left)} is a different one, so it stays." else null,
            if (failed.isNotEmpty()) "Couldn't reach ${listWords(failed)}, so its copy stays." else null,
        ).joinToString(" ")
        keepMessage = msg.ifEmpty { "No Keyring was kept on your servers." }
    }

    /**
     * For ["a", "b", "c"] this gives "a, b and c"; one name stands alone, and an empty list gives
     * "".
     */
    private fun listWords(l: List<String>): String =
        if (l.size <= 1) l.joinToString() else l.dropLast(1).joinToString(", ") + " and " + l.last()

    /** Replaces the Keyring kept on one server with this device's. */
    fun replaceKept(sid: String) = io {
        val k = keyring ?: return@io
        val main = mainPw ?: return@io
        val l = link ?: return@io
        val outcome = try {
            org.zalvotix.vault.core.KeyringKeeper(k, carrier(l), main).replace(sid)
        } catch (_: Exception) {
            org.zalvotix.vault.core.KeptOutcome(Kept.FAILED, "Can't reach it now.")
        }
        keptStatus[sid] = KeptStatus(outcome.state, outcome.note, mono())
    }

    /** Without a Keyring here: the first linked server of yours that keeps one. */
    val keyringOffer: VaultLinkServer?
        get() = if (keyring == null) linkServers.firstOrNull { keepsMine(it) && it.keyringKept && !it.serverId.isNullOrBlank() }
        else null

    val fetchedName: String
        get() = fetchedFrom?.name ?: "your server"

    /** Whether the fetched Keyring came from a members' server. */
    val fetchedIsMembers: Boolean
        get() = fetchedFrom?.let { membersOwn(it) } ?: false

    /** Drops the fetched Keyring and sets up a new one, remembering the members' server it came from. */
    fun startNewInstead() {
        if (!fetchedIsMembers) return
        // The id is kept in the "forgot" setting, which forgotFlow picks up later.
        fetchedFrom?.serverId?.takeIf { it.isNotBlank() }?.let { putSetting("forgot", it) }
        fetched = null
        fetchedFrom = null
        fetchRecovery = false
        fetchMessage = null
        lockedError = null
        start = Start.Form
        go(Screen.SetUpKeyring)
    }

    /**
     * A blank value counts as no mark; writing "" clears it.
     */
    val forgotServer: String?
        get() = setting("forgot")?.takeIf { it.isNotBlank() }

    /**
     * Follows up on a Keyring that was given up on a members' server: replaces the old copy there,
     * clears the mark once this device's copy is in place, or asks the owner to reset the vault.
     */
    private fun forgotFlow() {
        val sid = forgotServer ?: run { forgotLine = null; return }
        val k = keyring ?: return
        val main = mainPw ?: return
        val l = link ?: return
        val ls = linkServers.firstOrNull { it.serverId == sid && membersOwn(it) }
            ?: run { forgotLine = null; return }
        val mine = entriesOf(k, ls)
        // The old copy is replaced only once per mark; on any outcome but PLACED the guard is
        // reset so a later run tries again.
        if (keptStatus[sid]?.state == Kept.DIFFERENT && !forgotReplaced && keepKeyring) {
            forgotReplaced = true
            val o = try {
                org.zalvotix.vault.core.KeyringKeeper(k, carrier(l), main).replace(sid)
            } catch (_: Exception) {
                org.zalvotix.vault.core.KeptOutcome(Kept.FAILED, "Can't reach it now.")
            }
            keptStatus[sid] = KeptStatus(o.state, o.note, mono())
            org.zalvotix.vault.core.KeyLog.info("forgotten Keyring: the old copy kept on server $sid gave way to this device's: ${o.state}")
            if (o.state != Kept.PLACED) forgotReplaced = false
        }
        // Once this server's vault opens here, the mark is cleared if this device's copy is in
        // place or keeping is off; either way the reset steps are skipped.
        if (mine.isNotEmpty() && serverView(mine.first().id)?.access is Access.Opened) {
            if (keptStatus[sid]?.state == Kept.PLACED || !keepKeyring) {
                putSetting("forgot", "")
                forgotLine = null
                org.zalvotix.vault.core.KeyLog.info("forgotten Keyring: put right on server $sid")
            }
            return
        }
        if (ls.memberVault == "ready" && mine.isEmpty()) {
            // The owner is asked at most once per 5 minutes, and not at all once a reset was
            // asked.
            if (!ls.resetAsked && mono() - forgotAskedAt >= 5 * 60 * 1000) {
                forgotAskedAt = mono()
                val why = try { l.askReset(ls.id) }
                          catch (_: Exception) { "The ZalvoTix app didn't answer." }
                org.zalvotix.vault.core.KeyLog.info("forgotten Keyring: the owner of server $sid " +
                    if (why == null) "was asked to reset the vault" else "could not be asked")
                forgotLine = when {
                    why == null -> "Asked the owner of ${ls.name} to reset your vault"
                    // This answer means the request could not be sent, so the user is told to ask
                    // themselves.
                    why == "no-link" -> "Ask the owner of ${ls.name} to reset your vault"
                    else -> "Couldn't ask the owner of ${ls.name} yet. Trying again by itself"
                }
            } else if (ls.resetAsked) {
                forgotLine = "Asked the owner of ${ls.name} to reset your vault"
            }
        } else if (ls.memberVault == "resetting") {
            forgotLine = "Your vault on ${ls.name} is being reset"
        } else {
            forgotLine = null
        }
    }

    /** Fetches the Keyring from the servers that keep one; when none gives it, tells the first reason. */
    fun getFromServer() = io {
        val first = keyringOffer ?: return@io
        val l = link ?: return@io
        fetchMessage = null
        var said: String? = null
        for (s in keyringOffers()) {
            val answer = try { l.keyring(s.serverId!!, "get") }
                         catch (_: Exception) { org.zalvotix.vault.core.KeptAnswer(false, "Can't reach it now.") }
            val t = answer.text
            val why: String? = when {
                !answer.ok -> answer.error ?: "It couldn't be fetched."
                !answer.kept || t.isNullOrBlank() -> "Nothing ElbeRia can open is kept on ${s.name}."
                // A text that begins like a connector file but is not read as one is taken to need
                // a newer ElbeRia.
                !org.zalvotix.vault.core.ConnectorFile.looksLike(t) ->
                    if (Regex("^LVCONN\\d+ ").containsMatchIn(t.trim()))
                        "Update ElbeRia to open the Keyring kept on ${s.name}."
                    else "Nothing ElbeRia can open is kept on ${s.name}."
                else -> {
                    fetched = t
                    fetchedFrom = s
                    lockedError = null
                    fetchRecovery = false
                    start = Start.ServerMain
                    // Compared by identity, since the entry is the same object from the link list.
                    if (s !== first)
                        org.zalvotix.vault.core.KeyLog.info("the Keyring was taken from server ${s.serverId}: ${first.serverId} did not give it")
                    return@io
                }
            }
            // Once the first server has given a reason, later servers never replace it.
            if (s !== first && said != null) continue
            said = said ?: why
        }
        // Reached when no server gave the Keyring; the fallback covers an empty list of offers.
        fetchMessage = said ?: "It couldn't be fetched."
    }

}
