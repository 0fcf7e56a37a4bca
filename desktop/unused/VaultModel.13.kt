package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerVault
import org.zalvotix.vault.core.Tidy
import org.zalvotix.vault.core.TidyContext
import org.zalvotix.vault.core.VaultItem

/**
 * Screen state for the vault servers: opening and refreshing them, reopening member vaults,
 * tidying items into folders, typing credentials and saving items.
 */
class VaultModel(
    private val platform: VaultPlatform,
    /** Whether work runs on the calling thread instead of [worker]. */
    private val inline: Boolean,
    private val link: ZalvoTixLink?,
    /** Monotonic clock. */
    private val mono: () -> Long,
    /** Wall-clock time. */
    private val wall: () -> Long,
) {
    private val worker = Executors.newSingleThreadExecutor()

    /** One row per server entry. */
    val servers = mutableStateListOf<ServerView>()
    private val linkServers = mutableStateListOf<VaultLinkServer>()

    /** Lines describing what was done for the user. */
    val activity = mutableStateListOf<String>()

    /** True while the screen is on. */
    @Volatile
    private var screenOn = false
    private val accessOf = hashMapOf<String, ServerAccess>()
    private val freshAt = hashMapOf<String, Long>()
    private val freshFails = hashMapOf<String, Int>()
    private val freshGate = AtomicBoolean(false)
    // Stored as state so the UI can show that a refresh round is running.
    var refreshing by mutableStateOf(false)
        private set
    private val refreshGate = AtomicBoolean(false)

    /** Called after each server has been opened by [refreshNow]. */
    internal var onRefreshed: ((ServerView) -> Unit)? = null

    /** The member vault state last seen for each link server. */
    private val memberStateSeen = hashMapOf<String, String>()
    /** Entries whose member vault the server was still making. */
    private val startedVaults = hashSetOf<String>()
    /** When each member vault entry was last tried again. */
    private val startedTriedAt = hashMapOf<String, Long>()

    /** Entries that were held back once while the link had answered. */
    private val refusedOnce = hashSetOf<String>()
    private val retried = hashSetOf<String>()

    /** Wall time before which an entry is not tidied again. */
    private val tidyAfter = hashMapOf<String, Long>()

    private fun access(v: ServerView): ServerAccess = ServerAccess(v.vault, keyring)

    /** One [ServerAccess] per entry, created on first use and reused afterwards. */
    private fun accessFor(v: ServerView): ServerAccess =
        accessOf.getOrPut(v.conn.id) {
            // The hook is set once, when the access is created, and keeps the vault of the row it
            // was first made for.
            access(v).also { a -> a.awaitAccount = { awaitingAccount(v.vault) } }
        }

    /** Whether a vault's open should wait for an account instead of being reported as failed. */
    private fun awaitingAccount(vault: ServerVault): Boolean {
        val id = vault.config.id
        if (memberNotReady(id)) return true
        if (keyring?.idOnly == true && link != null && vault.config.email.equals("vault@elberia.invalid", ignoreCase = true)) return true
        // The first refused open after the link has answered counts as waiting. retryRefused adds
        // the id to retried, so the next open reports the real result.
        if (linkAnswered && id !in retried) { refusedOnce.add(id); return true }
        return false
    }

    /** A member vault listed from the link that the server hasn't reported ready yet. */
    private fun memberNotReady(entryId: String): Boolean {
        val server = keyring?.server(entryId) ?: return false
        val sid = server.sid ?: return false
        return linkServers.any { it.serverId == sid && isMemberVault(it) && it.memberVault != "ready" }
    }

    /** Whether the server is still making the member vault behind this row. */
    fun beingMade(v: ServerView): Boolean = memberNotReady(v.conn.id)

    /** Opens the entries of member vaults the server reports ready and that aren't open yet. */
    private fun reopenMembers(list: List<VaultLinkServer>) {
        val k = keyring ?: return
        for (ls in list) {
            if (!isMemberVault(ls)) continue
            // The previous state is read and replaced before the ready check, so the first round
            // that sees "ready" has was != "ready" and always opens the entry.
            val was = memberStateSeen.put(ls.id, ls.memberVault) // was it already ready last time round
            if (ls.memberVault != "ready") continue
            for (e in entriesOf(k, ls)) {
                val v = serverView(e.id) ?: continue
                if (v.access is Access.Opened || v.access is Access.Fixed) {
                    startedVaults.remove(e.id)
                    continue
                }
                val started = e.id in startedVaults || v.access is Access.Problem || v.access is Access.WaitingForAccount
                // Already ready last round and not marked as started or failing means the entry
                // was handled before, so it is left alone.
                if (was == "ready" && !started) continue
                // Once ready, an entry is tried again at most every 20 seconds.
                val now = mono()
                // Never tried defaults to Long.MIN_VALUE / 2, so the difference stays far above 20
                // seconds without overflowing, and the first try always goes ahead.
                if (was == "ready" && now - (startedTriedAt[e.id] ?: (Long.MIN_VALUE / 2)) < 20_000) continue
                startedTriedAt[e.id] = now
                retried.remove(e.id); refusedOnce.remove(e.id)
                refreshNow(v)
                if (v.access is Access.Opened) { if (startedVaults.remove(e.id)) activity.add("Made ${ls.name}'s vault"); continue }
                if (started) KeyLog.info("vault ${e.id}: made by the server but not open yet (${v.access?.let { it::class.simpleName }}), trying again by itself")
            }
        }
    }

    /** Opens the given entries again, marking them as retried. */
    private fun retryRefused(ids: Set<String>) {
        for (id in ids) {
            refusedOnce.remove(id)
            retried.add(id)
            serverView(id)?.let { refresh(it) }
        }
    }

    /** Opens one server again in the background. */
    fun refresh(v: ServerView) {
        io { refreshNow(v) }
    }

    /** Pulls open vaults every 15 seconds while the screen is on, every 2 minutes off screen if the platform allows it. */
    fun freshTick() {
        if (screenOn) freshen(15_000)
        else if (platform.keepsFreshOffScreen) freshen(120_000)
    }

    fun freshen(atLeastMs: Long) {
        // A call made while a run is active returns at once and is not queued.
        if (!freshGate.compareAndSet(false, true)) return
        quiet {
            // The gate is released even when freshenNow throws, otherwise no later freshen would
            // run.
            try { freshenNow(atLeastMs) } finally { freshGate.set(false) }
        }
    }
    private fun freshenNow(atLeastMs: Long) {
        for (v in servers.toList()) {
            // The loop runs over a snapshot, so rows removed from servers in the meantime are
            // skipped here.
            if (v !in servers || v.access !is Access.Opened || v.loading) continue // gone, not open, or still loading
            // Pulled items would replace the row's items, so a vault with an item under edit is
            // not pulled.
            if ((screen as? Screen.EditItem)?.id == v.conn.id) continue // an item of this vault is being edited
            val id = v.conn.id
            val fails = freshFails[id] ?: 0
            // After failures the wait doubles from 15 seconds, up to 5 minutes.
            val after = if (fails == 0) atLeastMs else maxOf(atLeastMs, minOf(5 * 60_000L, 15_000L shl minOf(fails, 8)))
            val last = freshAt[id]
            if (last != null && mono() - last < after) continue
            // The time is stamped before pulling, so a failed pull also waits before the next try.
            freshAt[id] = mono()
            val took = try {
                val t = v.vault.pullIfChanged()
                freshFails.remove(id)
                t
            } catch (e: Exception) { freshFails[id] = fails + 1; false }
            v.offline = v.vault.offline
            if (took) {
                v.access?.let { apply(v, it) }
                v.waiting = v.vault.waiting
                v.folderTick++
                sharing.changedElsewhere(v)
            }
        }
    }

    /** Opens one server and reports the result to the screen state. */
    private fun refreshNow(v: ServerView) {
        v.loading = true
        val a = try { accessFor(v).openFromConnector() } catch (e: Exception) { v.loading = false; throw e }
        apply(v, a)
        checkCopyNow(v)
        onRefreshed?.invoke(v)
    }

    /** Re-reads the link's servers and opens every entry, or only [only] if given. */
    fun refreshServers(only: ServerView? = null) {
        // Only one round at a time.
        if (!refreshGate.compareAndSet(false, true)) return
        refreshing = true
        val run = {
            try { runCatching { refreshLinksNow() }
                for (v in (only?.let { listOf(it) } ?: servers.toList())) runCatching { refreshNow(v) }.onFailure { KeyLog.info("vault ${v.conn.id}: open failed during refresh (${it::class.simpleName}: ${it.message})") }
            } finally {
                // Both flags are cleared in finally, so a thrown error cannot leave the round
                // marked as running.
                refreshing = false; refreshGate.set(false)
            }
        }
        // With one worker thread, refresh rounds queued here run one after another.
        if (inline) run() else worker.execute(run)
    }

    /** Copies the result of an open and the vault's current state onto its row. */
    private fun apply(v: ServerView, a: Access) {
        v.access = a
        // A successful open clears the hold-back state, so a later refusal is held back once
        // again.
        if (a is Access.Opened) { refusedOnce.remove(v.conn.id); retried.remove(v.conn.id) }
        val fresh = v.vault.items()
        val at = v.vault.syncedAt
        v.items = FirstSync.items(fresh, v.items, at, v.lastSync)
        v.lastSync = at
        if (FirstSync.done(v.items.isNotEmpty(), at, a is Access.Opened || a is Access.Fixed)) v.synced = true
        v.waiting = v.vault.waiting
        v.offline = v.vault.offline
        v.viaCopy = v.vault.viaCopy
        v.viaCopyAt = v.vault.viaCopyAt
        v.loading = false
        if (a is Access.Fixed) v.note = a.message
        if (a is Access.Opened) { tidy(v); machines.keepSoon(v) }
    }

    /** The ids this row is known by, for [Tidy]. */
    fun tidyContext(v: ServerView) = TidyContext(setOfNotNull(v.conn.id, v.linkId, v.conn.linkId)) { given ->
        v.conn.lastRouter[given]
    }

    /** Moves pending items of an open vault into folders, resting 10 minutes after a stopped or failed run. */
    private fun tidy(v: ServerView) {
        try {
            if (!v.vault.isOpen || v.vault.offline || v.vault.viaCopy != null) return
            if (Tidy.pending(v.items).isEmpty()) return
            val id = v.conn.id
            // An entry with no stored time, or a stored 0, is tidied without waiting.
            if (wall() < (tidyAfter[id] ?: 0L)) return
            val r = Tidy.run(v.vault, tidyContext(v))
            // A stopped run rests the entry for 10 minutes; a completed run clears the wait.
            tidyAfter[id] = if (r.stopped) wall() + 600_000L else 0L
            if (r.tidied > 0) {
                activity.add("Tidied ${if (r.tidied == 1) "1 entry" else "${r.tidied} entries"} into folders for ${v.name}")
                v.items = v.vault.items()
                v.waiting = v.vault.waiting
                v.folderTick++
            }
        } catch (e: Exception) { tidyAfter[v.conn.id] = wall() + 600_000L }
    }

    /** Switches the row to asking for a typed password. */
    fun typeInstead(v: ServerView) { v.access = Access.NeedsPassword(0, null) }

    /** Tries a typed password on a server. */
    fun typePassword(v: ServerView, password: String) =
        io { apply(v, accessFor(v).type(password)) }

    /** Tries a code on the server, keeping only its digits. */
    fun typeCode(v: ServerView, code: String) = io {
        // For example, "123 456" is tried as "123456".
        apply(v, accessFor(v).withCode(code.filter { it.isDigit() }))
    }

    /** Tries again every server that is offline or unreachable, except one being edited. */
    fun retryUnreachable() = io {
        for (v in servers.toList()) {
            val editing = (screen as? Screen.EditItem)?.id == v.conn.id
            if (editing) continue
            // A vault shown from a copy is brought up to date from the standby first.
            if (v.viaCopy != null && v.vault.refreshFromStandby()) {
                v.items = v.vault.items()
                v.viaCopyAt = v.vault.viaCopyAt
                v.folderTick++
            }
            if (!v.offline && v.access !is Access.Unreachable) continue
            accessFor(v).retry()?.let { r ->
                val wasAway = v.offline
                apply(v, r)
                checkCopy(v)
                if (wasAway && r is Access.Opened && !r.offline) {
                    v.backLine = CopyText.backOn(v.name, r.report?.sent ?: 0)
                    v.backAt = wall()
                }
            }
        }
    }

    /** Saves one item in the background. */
    fun save(v: ServerView, item: VaultItem) {
        io { saveNow(v, item) }
    }
    private fun saveNow(v: ServerView, item: VaultItem): Saved {
        val r = v.vault.save(item)
        v.note = when (r) {
            is Saved.ServerWon -> {
                if (r.keptAs != null) "Someone else changed ${r.name} at the same time. Theirs was kept, and yours is saved as ${r.keptAs} in your own passwords." else "The server had a newer version of ${r.name}, so that one was kept."
            }
            is Saved.ReadOnly -> "${r.name} is shared with you to read only, so it wasn't changed."
            else -> null
        }
        // The row is updated from the vault whatever the save result was, including ServerWon and
        // ReadOnly.
        v.items = v.vault.items()
        v.waiting = v.vault.waiting
        v.offline = v.vault.offline
        v.viaCopy = v.vault.viaCopy
        v.viaCopyAt = v.vault.viaCopyAt
        return r
    }

}
