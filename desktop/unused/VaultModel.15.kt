/*
 * Holds the observable state behind a list of server rows and carries out the user's actions on
 * them: bulk and single deletes, selection, moving entries to a folder, and copy-health checks.
 * Most actions run their vault work inside `io`, then copy `items`, `waiting`, `offline`,
 * `viaCopy` and `viaCopyAt` back from the row's vault so the screen reflects what the vault now
 * holds. Copy checks build one status line per configured endpoint, holding back a failing
 * endpoint's line until it has failed for a while. Connections whose copy offer was declined are
 * read from a file in the platform data directory and left out of `copyOffered`.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import org.zalvotix.vault.core.CopyCheck
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.CopyHealth
import org.zalvotix.vault.core.CopyLine
import org.zalvotix.vault.core.CopyStatusResult.Refused
import org.zalvotix.vault.core.CopyStatusResult.Unreachable
import org.zalvotix.vault.core.CopyStatusResult.Unusable
import org.zalvotix.vault.core.CopyTone
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.ServerRefused
import org.zalvotix.vault.core.ServerVault

/**
 * `copyHttp` builds the `Http` used for each copy endpoint; `wall` gives the current time that
 * `checkCopyNow` compares against its 1800000 failure window.
 */
class VaultModel(
    private val platform: VaultPlatform,
    private val copyHttp: (CopyEndpoint) -> Http,
    private val wall: () -> Long,
) {
    /**
     * `reloadConn` replaces rows by index, so a row object held elsewhere can stop being the one
     * in this list.
     */
    private val servers = mutableStateListOf<ServerView>()

    /** Connections whose copy offer was turned down, as read from [declinedFile]. */
    private var declinedNow by mutableStateOf(declined())

    fun deleteFolder(v: ServerView, id: String) {
        folderChange(v) {
            v.vault.deleteFolder(id)
        }
    }

    fun deleteEverything(v: ServerView, serverItems: Boolean, folders: Boolean) {
        // Deleting needs a live connection that is not running through a copy; otherwise the early
        // return is skipped and the message below is set instead.
        if (!v.offline && v.viaCopy == null) {
            v.wipeResult = null
            io {
                val plan = v.vault.wipePlan(serverItems, folders)
                try {
                    // With 3 entries and 2 folders in the plan, the first progress text is
                    // "Deleting 0 of 5…".
                    v.wipeLine = "Deleting 0 of ${plan.items.size + plan.folders.size}\u2026"
                    v.vault.deleteEverything(plan) { done, total ->
                        v.wipeLine = "Deleting $done of $total\u2026"
                    }
                    // With 1 entry, `folders` true and 2 folders, this reads "Deleted 1 entry and
                    // 2 folders."
                    v.wipeResult = "Deleted ${plan.items.size} " +
                        (if (plan.items.size == 1) "entry" else "entries") +
                        (if (folders) " and ${plan.folders.size} " + (if (plan.folders.size == 1) "folder" else "folders") else "") +
                        "."
                } catch (e: IOException) {
                    // Deletions already made before the failure are not undone, which the message
                    // tells the user.
                    v.wipeResult = "Stopped: ${v.name} stopped answering. What was deleted stays deleted. Try again when it answers."
                } catch (e: ServerRefused) {
                    v.wipeResult = "Stopped: ${v.name} refused (${e.message?.take(80)}). What was deleted stays deleted."
                }
                // Reached after success or after either caught failure; any other exception skips
                // this refresh and leaves the progress line showing.
                v.wipeLine = null
                v.items = v.vault.items()
                // Bumping the tick signals that the folder list may have changed.
                v.folderTick = v.folderTick + 1
                v.waiting = v.vault.waiting
                v.offline = v.vault.offline
                v.viaCopy = v.vault.viaCopy
                v.viaCopyAt = v.vault.viaCopyAt
            }
            return
        }
        v.wipeResult = "Can't reach ${v.name} right now. Everything is deleted on the server, so try again when it answers."
    }

    fun startSelect(v: ServerView, id: String? = null) {
        v.selecting = true
        // Keeps an id from being added to the selection twice.
        if (id != null && !v.selected.contains(id)) {
            v.selected.add(id)
        }
    }

    fun endSelect(v: ServerView) {
        v.selecting = false
        v.selected.clear()
    }

    fun toggleSelected(v: ServerView, id: String) {
        // `remove` returns false when the id was absent, so one call flips its membership.
        if (!v.selected.remove(id)) {
            v.selected.add(id)
        }
    }

    fun setSelected(v: ServerView, ids: Collection<String>, on: Boolean) {
        // Removing first means turning ids on does not add a second copy of one already selected.
        v.selected.removeAll(ids.toSet())
        if (on) {
            v.selected.addAll(ids)
        }
    }

    fun deleteSelected(v: ServerView, serverItems: Boolean) {
        // Both sets are taken only from selected ids that match a loaded item; selected ids
        // without an item pass the filter below.
        val made = v.items.filter { v.selected.contains(it.id) && it.kind.isServerItem }.map { it.id }.toSet()
        val orgs = v.items.filter { v.selected.contains(it.id) && it.orgId.isNotEmpty() }.map { it.id }.toSet()
        // Organisation entries are never deleted from here; server-made ones only when asked for.
        val ids = v.selected.filter { !orgs.contains(it) && (serverItems || !made.contains(it)) }
        if (!v.offline && v.viaCopy == null) {
            io {
                try {
                    v.wipeLine = "Deleting 0 of ${ids.size}\u2026"
                    // Only entries are wiped here; the folder list is empty.
                    v.vault.deleteEverything(ServerVault.Wipe(ids, emptyList())) { done, total ->
                        v.wipeLine = "Deleting $done of $total\u2026"
                    }
                    // Selecting a, an organisation entry b and a server-made c with `serverItems`
                    // false leaves ids [a], giving "Deleted 1 entry. 1 made by ZalvoTix is kept."
                    v.note = "Deleted ${ids.size} " + (if (ids.size == 1) "entry" else "entries") + "." +
                        (if (!serverItems && made.isNotEmpty()) " ${made.size} made by ZalvoTix " + (if (made.size == 1) "is" else "are") + " kept." else "")
                } catch (e: IOException) {
                    v.note = "Stopped: ${v.name} stopped answering. What was deleted stays deleted."
                } catch (e: ServerRefused) {
                    v.note = "Stopped: ${v.name} refused (${e.message?.take(80)}). What was deleted stays deleted."
                }
                v.wipeLine = null
                v.selecting = false
                v.selected.clear()
                v.items = v.vault.items()
                v.waiting = v.vault.waiting
                v.offline = v.vault.offline
                v.viaCopy = v.vault.viaCopy
                v.viaCopyAt = v.vault.viaCopyAt
            }
            return
        }
        v.note = "Can't reach ${v.name} right now. Entries are deleted on the server, so try again when it answers."
    }

    fun moveSelected(v: ServerView, folderId: String) {
        // The selection is copied before `io`, so changes made while the move runs do not alter
        // which ids are moved.
        val ids = v.selected.toList()
        io {
            val byId = v.items.associateBy { it.id }
            var moved = 0
            for (id in ids) {
                // Ids with no loaded item, and items already in the target folder, are skipped, so
                // `moved` counts only real saves.
                byId[id]?.takeIf { it.folderId != folderId }?.let {
                    v.vault.save(it.copy(folderId = folderId))
                    moved++
                }
            }
            v.items = v.vault.items()
            v.waiting = v.vault.waiting
            v.offline = v.vault.offline
            v.viaCopy = v.vault.viaCopy
            v.viaCopyAt = v.vault.viaCopyAt
            v.folderTick = v.folderTick + 1
            v.note = "Moved $moved " + (if (moved == 1) "entry" else "entries") + "."
            v.selecting = false
            v.selected.clear()
        }
    }

    fun delete(v: ServerView, id: String) {
        io {
            val saved = v.vault.delete(id)
            (saved as? Saved.ReadOnly)?.let {
                v.note = "${it.name} is shared with you, so only whoever runs the share can delete it."
            }
            v.items = v.vault.items()
            v.waiting = v.vault.waiting
            v.offline = v.vault.offline
            v.viaCopy = v.vault.viaCopy
            v.viaCopyAt = v.vault.viaCopyAt
        }
    }

    fun keepSeparate(v: ServerView) {
        io {
            // Does nothing when there is no keyring; the row is rebuilt either way.
            keyring?.keepSeparate(v.conn.id)
            reloadConn(v)
        }
    }

    /** Rebuilds the row for [v] from the keyring, carrying over what the screen already knows. */
    private fun reloadConn(v: ServerView, vault: ServerVault = v.vault) {
        // An index of -1 means the row is no longer listed, and nothing is replaced.
        val i = servers.indexOf(v)
        keyring?.server(v.conn.id)?.let { c ->
            if (i >= 0) {
                // The fresh row from `viewOf` takes over the screen state of the old one, and
                // loading is switched off.
                servers[i] = viewOf(keyring!!, c, vault).also { n ->
                    n.access = v.access
                    n.items = v.items
                    n.waiting = v.waiting
                    n.offline = v.offline
                    n.viaCopy = v.viaCopy
                    n.viaCopyAt = v.viaCopyAt
                    n.backLine = v.backLine
                    n.backAt = v.backAt
                    n.copyLine = v.copyLine
                    n.copyBadSince.putAll(v.copyBadSince)
                    n.standbyLines.addAll(v.standbyLines)
                    n.copyOffer = v.copyOffer
                    n.linkId = v.linkId
                    n.loading = false
                }
            }
        }
    }

    fun checkCopy(v: ServerView) {
        io {
            checkCopyNow(v)
        }
    }

    private fun checkCopyNow(v: ServerView) {
        val eps = v.conn.copies
        // With no copy endpoints, earlier copy results are cleared.
        if (eps.isEmpty()) {
            v.copyLine = null
            v.standbyLines.clear()
            return
        }
        val main = v.vault.mainRevision()
        val now = wall()
        val lines = eps.map { ep ->
            val r = VaultCopyClient(copyHttp(ep)).status(ep)
            // Failure start times are keyed by address and port, and they persist in
            // `copyBadSince` across checks.
            val key = "${ep.address}:${ep.port}"
            val line = CopyCheck.line(r, main, now)
            // Any other status ends the failure streak for that endpoint.
            if (r !is Unreachable && r !is Refused && r !is Unusable) {
                v.copyBadSince.remove(key)
                ep to line
            } else {
                // A failing copy only gets its line once it has been failing for a while.
                val since = v.copyBadSince.getOrPut(key) { now }
                // A first failure at time 1000 stores 1000 and shows no line; from time 1801000
                // onward, the line appears.
                ep to (if (now - since >= 1800000L) line else null)
            }
        }
        v.standbyLines.clear()
        v.standbyLines.addAll(lines)
        // `eps` is not empty, so `first()` has a line; the first endpoint's line becomes the row's
        // main copy line.
        v.copyLine = lines.first().second
        // A wrong copy certificate reported by the vault overrides whatever line the first
        // endpoint produced.
        if (v.vault.copyCertificateWrong) {
            if (v.copyLine?.health != CopyHealth.WRONG_CERTIFICATE) {
                v.copyLine = CopyLine(CopyHealth.WRONG_CERTIFICATE, CopyTone.AMBER)
            }
        }
    }

    private val declinedFile: File
        get() = File(platform.dataDir, "copy-declined.txt")

    /** The declined connection ids, one per line; an unreadable file counts as none. */
    private fun declined(): Set<String> =
        runCatching {
            // Lines are trimmed, blank ones are dropped, and repeats collapse into the set.
            declinedFile.readLines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        }.getOrDefault(emptySet())

    val copyOffered: List<ServerView>
        get() = servers.filter {
            // A row is offered a copy only when the offer is "possible", it has no copies
            // configured and its connection was not declined.
            it.copyOffer == "possible" && it.conn.copies.isEmpty() && !declinedNow.contains(it.conn.id)
        }
}
