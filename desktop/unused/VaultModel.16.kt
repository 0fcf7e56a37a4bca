package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.PrivateFiles
import java.util.concurrent.Executors

/**
 * The vault's model for the UI. Engine calls run on one worker thread, so two operations can
 * never interleave on the keyring.
 */
class VaultModel(
    private val inline: Boolean = false,
    private val link: ZalvoTixLink? = null,
    /** Monotonic clock the automatic copy retry counts its back-off against. */
    private val mono: () -> Long,
) {

    /**
     * A single thread keeps engine calls in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()

    // UI-observed state.
    val servers = mutableStateListOf<ServerView>()
    val activity = mutableStateListOf<String>()

    private val autoCopyTries = HashMap<String, Int>()   // accountId -> automatic tries so far
    private val autoCopyAt = HashMap<String, Long>()     // accountId -> when the last one ran

    // --- Optional backup vault servers ---

    /** Reads the ZalvoTix app's server list, matches each server here to its row, takes over the
     *  copy offer and standbys it lists, then starts the automatic copy-up where one is due. */
    fun loadCopyOffers() = io {
        val l = link ?: return@io
        // A failed or empty read leaves every view as it was.
        val rows = (try { l.servers() } catch (e: Exception) { null }) ?: return@io
        for (v in servers) {
            // The first row matching by host, name or vault address wins.
            val row = rows.firstOrNull { it.address == hostOf(v.conn.addresses.first()) || it.name == v.conn.name || vaultAddress(it) == v.conn.addresses.first() }
            v.linkId = row?.id
            // With no matching row, the server is marked "none" and its link id cleared.
            v.copyOffer = row?.vaultCopy ?: "none"
            rememberLink(v, row?.id)
            if (row != null) adoptStandbys(v, row)
        }
        // Start the copy-up for every offered server. A failed one is retried with growing pauses
        // (autoCopyWait), counted from its first try.
        val now = mono()
        // Iterate a snapshot, since turnCopy changes copyOffer while the loop runs.
        for (v in copyOffered.toList()) {
            val tries = autoCopyTries[v.conn.id] ?: 0
            // The first try always runs. After that a server waits autoCopyWait(tries) from its
            // latest try, because autoCopyAt is overwritten on every try, not only the first.
            if (tries > 0 && now - (autoCopyAt[v.conn.id] ?: 0L) < autoCopyWait(tries)) continue
            autoCopyTries[v.conn.id] = tries + 1
            autoCopyAt[v.conn.id] = now
            turnCopy(v, "on")
        }
    }

    /** Takes the standby servers the ZalvoTix app lists for this server as its copy endpoints.
     *  An empty list is ignored where it can't be a standby list or there's nothing to replace. */
    private fun adoptStandbys(v: ServerView, row: VaultLinkServer) {
        val k = keyring ?: return
        // Sorting by id gives a stable order for the equality check below. Standbys
        // CopyEndpoint.of rejects are dropped.
        val standby = row.standbys.sortedBy { it.id }.mapNotNull {
            CopyEndpoint.of(it.address, it.port, it.certSha256, it.name.ifBlank { backupLabel }, it.id, it.app)
        }
        if (standby.isEmpty() && row.vaultCopy == "on" && v.conn.copies.any { it.id.isBlank() }) return  // not a standby list: leave the backups as they are
        if (standby.isEmpty() && v.conn.copies.isEmpty()) return                                               // nothing to replace: don't write a no-op
        if (standby == v.conn.copies) return                                                                   // already adopted: don't rewrite every cycle
        k.setCopies(v.conn.id, standby)
        v.vault.standbys = k.server(v.conn.id)?.standbysForAccount().orEmpty()
        reloadConn(v)
        serverView(v.conn.id)?.let {
            checkCopy(it)
            it.vault.writeStandbyList(standby)
        }
    }

    /** Sets the copy endpoints of one server to the list given and reloads its view. */
    internal fun setStandbyFor(id: String, list: List<CopyEndpoint>) {
        val k = keyring ?: return
        k.setCopies(id, list)
        servers.firstOrNull { it.conn.id == id }?.let {
            it.vault.standbys = k.server(id)?.standbysForAccount().orEmpty()
            reloadConn(it)
        }
    }

    /** If an automatic copy-up is due for a retry, run the offers scan again. */
    private fun autoCopyRetry() {
        val now = mono()
        // This uses the same due test as loadCopyOffers, so servers with no try yet never trigger
        // a rescan from here.
        if (copyOffered.any { (autoCopyTries[it.conn.id] ?: 0).let { t -> t > 0 && now - (autoCopyAt[it.conn.id] ?: 0L) >= autoCopyWait(t) } }) loadCopyOffers()
    }

    /** "No, I'll do this on the phone myself": don't ask again for the offered servers. Persisted so
     *  the prompt doesn't come back with every restart. */
    fun declineOffer() {
        val next = declined() + copyOffered.map { it.conn.id }
        setDeclinedNow(next)
        // A failed write is ignored, so the decline holds only until restart.
        runCatching { PrivateFiles.atomic(declinedFile, next.joinToString("\n") + "\n") }
    }

    /** Sign a copy of one server up for the offered backup vault, straight away. */
    fun keepCopy(v: ServerView) = io { turnCopy(v, "on") }
    /** Stop keeping that server's copy there. */
    fun stopCopy(v: ServerView) = io { turnCopy(v, "off") }
    /** Yes, for every server at once. */
    fun keepCopyAll() = io { for (v in copyOffered.toList()) turnCopy(v, "on") }

    /** "Set copy up again": turn the copy off and, only if that was confirmed, on again, as one
     *  worker task. */
    fun setCopyUpAgain(v: ServerView) = io {
        // Only re-enable after a confirmed "off", so a failed stop leaves the old copy untouched.
        if (turnCopy(v, "off")) turnCopy(v, "on")
    }

    /** Asks the ZalvoTix app to turn this server's copy at the backup vault on or off, and records
     *  the result here. Returns whether the app confirmed it. */
    private fun turnCopy(v: ServerView, action: String): Boolean {
        val l = link
        v.copyBusy = true
        v.copyMessage = null
        // Matching may have failed at the last scan, so try the app's list once more before giving
        // up.
        if (v.linkId == null && l != null) {
            val rows = try { l.servers() } catch (e: Exception) { null }
            val match = rows?.firstOrNull { it.address == hostOf(v.conn.addresses.first()) || it.name == v.conn.name || vaultAddress(it) == v.conn.addresses.first() }
            if (match != null) v.linkId = match.id
        }
        val id = v.linkId
        try {
            if (l == null || id == null) {
                v.copyMessage = "Open the ZalvoTix app and add this server there first."
                return false
            }
            val reply = try { l.vaultCopy(id, action) } catch (e: Exception) { null }
            if (reply == null) {
                v.copyMessage = "Couldn't reach the ZalvoTix app. Open it, then try again."
                return false
            }
            if (!reply.ok) {
                // refused and locked get the same advice.
                v.copyMessage = when (val e = reply.error) {
                    // A missing error code gets the same advice as refused and locked.
                    null, "refused", "locked" -> "The ZalvoTix app isn't ready. Open it, then try again."
                    else -> e
                }
                return false
            }
            if (action == "off") {
                // "off" clears every copy endpoint of this server, standbys included.
                keyring?.setCopies(v.conn.id, emptyList())
                v.vault.standbys = emptyList()
                v.copyOffer = "possible"
                v.copyLine = null
                v.standbyLines.clear()
                reloadConn(v)
                activity.add("Stopped keeping a copy of ${v.name}")
                return true
            }
            val copy = CopyEndpoint.of(reply.address, reply.port, reply.certSha256, backupLabel)
            if (copy == null) {
                v.copyMessage = "The ZalvoTix app's answer wasn't understood. Nothing was changed here."
                return false
            }
            keyring?.let {
                // Drop any endpoint at the same address and port before appending, so a repeated
                // "on" replaces that entry instead of duplicating it. The new copy goes last.
                it.setCopies(v.conn.id, it.server(v.conn.id)?.copies.orEmpty().filterNot { c -> c.address == copy.address && c.port == copy.port } + copy)
                v.vault.standbys = it.server(v.conn.id)?.standbysForAccount().orEmpty()
            }
            v.copyOffer = "on"
            reloadConn(v)
            activity.add("Keeping a copy of ${v.name} on ${copy.backupName}")
            serverView(v.conn.id)?.let { checkCopy(it) }
            return true
        } finally {
            v.copyBusy = false
            // The caller may hold a view from before a reload rebuilt the list: mirror busy and
            // message onto the current one too.
            serverView(v.conn.id)?.takeIf { it !== v }?.let {
                it.copyBusy = false
                it.copyMessage = v.copyMessage
            }
        }
    }

    /** Runs work on the worker, or straight away when inline; an exception it throws is dropped. */
    private fun quiet(work: () -> Unit) {
        // Inline work runs on the caller's thread, and its exceptions reach the caller uncaught.
        if (inline) work() else worker.execute {
            try {
                work()
            } catch (e: Exception) {
            }
        }
    }

    fun refreshLinks() = quiet { refreshLinksNow() }
}
