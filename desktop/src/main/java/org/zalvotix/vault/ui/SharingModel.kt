package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import org.zalvotix.vault.core.FolderShared
import org.zalvotix.vault.core.Invited
import org.zalvotix.vault.core.People
import org.zalvotix.vault.core.Person
import org.zalvotix.vault.core.Removed
import org.zalvotix.vault.core.ServerRefused
import org.zalvotix.vault.core.Share
import org.zalvotix.vault.core.SharedRow
import org.zalvotix.vault.core.Sharing
import org.zalvotix.vault.core.VaultItem

class SharingModel(private val m: VaultModel) {

    /** Members of each share, keyed by its id. */
    val people = mutableStateMapOf<String, List<Person>>()
    /**
     * Bumped after changes. Readers of it recompose.
     */
    var tick by mutableStateOf(0)
    var note by mutableStateOf<String?>(null)
    /** The note was written for the list of shares, so entering that page keeps it once. */
    var noteForList = false

    /** Set when someone is taken out of a share. */
    var removed by mutableStateOf<Removed?>(null)

    /** A person waiting on the key words check, with the words and the key. */
    var checking by mutableStateOf<Triple<Person, List<String>, String>?>(null)
    /**
     * The share id that goes with checking. It is "" until a check starts.
     */
    var checkingShare by mutableStateOf("")

    /** This account's own name on each server, keyed by the connection id. */
    val mine = mutableStateMapOf<String, String>()

    /** The connection id and the local folder id being asked about for sharing. */
    var folderAsk by mutableStateOf<Pair<String, String>?>(null)
    var folderMoving by mutableStateOf<String?>(null)
    var folderDone by mutableStateOf<Pair<String, FolderShared>?>(null)
    var folderFailed by mutableStateOf<String?>(null)

    fun of(v: ServerView) = Sharing(v.vault, m.directoryOf(v), m.nameBook(v))

    /** Runs a sharing change in the background and turns its failures into a note. */
    private fun work(v: ServerView, what: String, block: (Sharing) -> Unit) {
        // The note is cleared before each change, so an old message never stays next to a new
        // result.
        m.io {
            note = null
            try {
                block(of(v))
            } catch (_: IOException) {
                note = "Can't reach ${v.name} right now. Sharing changes are made on the server, " +
                    "so try again when it answers."
            } catch (e: ServerRefused) {
                note = "${v.name} said no to $what. " + refusal(e)
            } catch (e: IllegalStateException) {
                note = e.message
            } catch (e: IllegalArgumentException) {
                note = e.message
            } finally {
                v.items = v.vault.items()
                v.offline = v.vault.offline
                tick++
            }
        }
    }

    private fun refusal(e: ServerRefused): String {
        // Takes the first "message" string from the refusal text. For example {"message":"quota
        // full"} gives "It said: quota full". A quote inside the message ends the match early.
        val said = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"")
            .find(e.message.orEmpty())?.groupValues?.get(1)
        return if (said != null) "It said: $said" else "Try again in a moment."
    }

    /** Refetches the members of your own shares after a change elsewhere,
     *  but only while a sharing screen for this server is open. */
    fun changedElsewhere(v: ServerView) {
        // tick is bumped even when no sharing screen is open, so anything that reads it still
        // redraws.
        tick++
        val open = (m.screen as? SharingScreen)?.id == v.conn.id ||
            (m.screen as? ShareScreen)?.id == v.conn.id
        if (!open) return
        val s = of(v)
        if (!s.available) return
        s.shares().filter { it.runByMe }.forEach {
            try {
                people[it.id] = s.people(it.id)
            } catch (_: Exception) {
            }
        }
    }

    fun loadPeople(v: ServerView) {
        m.io {
            val s = of(v)
            if (!s.available) return@io
            // Fetching names fails quietly.
            try {
                s.myName()?.let { mine[v.conn.id] = it }
                for (sh in s.shares()) {
                    val name = s.betterName(sh) ?: continue
                    s.rename(sh.id, name)
                    // Items are reread after every rename, so the new share name shows right away.
                    v.items = v.vault.items()
                    tick++
                }
            } catch (_: Exception) {
            }
            // Members are fetched after the naming block, so a failure while naming doesn't skip
            // them. Each share fails on its own.
            for (sh in s.shares().filter { it.runByMe }) {
                try {
                    people[sh.id] = s.people(sh.id)
                } catch (_: Exception) {
                }
            }
        }
    }

    // ── The list of shares ───────────────────────────────────────────────────

    fun create(v: ServerView, runner: String, folder: String, then: (String) -> Unit) =
        work(v, "making the share") { s ->
            val id = s.create(runner, folder)
            people[id] = s.people(id)
            then(id)
        }

    // ── The people in it ─────────────────────────────────────────────────────

    fun invite(v: ServerView, shareId: String, who: String, folders: List<String>) =
        work(v, "the invitation") { s ->
            when (val r = s.invite(shareId, who, folders)) {
                // The message depends on why there is no account.
                is Invited.NoAccount ->
                    note = noAccount(r, v.name)
                is Invited.AlreadyIn ->
                    note = "${r.name} is already in this share."
                // The person has no email address an invitation can go to.
                is Invited.NoMail -> {
                    // The list is refreshed even though the person wasn't added.
                    people[shareId] = s.people(shareId)
                    note = "${r.name} wasn't added. ${v.name} sends invitations by email, and " +
                        "${r.name}'s vault has no email address that can get one."
                }
                // An email with a link went out; the key words are checked once they open it.
                is Invited.LinkSent -> {
                    note = "${r.name} gets an email with a link. Once they open it, check their key words here."
                    people[shareId] = s.people(shareId)
                }
                is Invited.ToCheck -> {
                    // The member list is saved before the search. If nobody with that email (any
                    // case) still needs a check, no check dialog opens.
                    val p = s.people(shareId).also { people[shareId] = it }
                        .firstOrNull { it.email.equals(r.email, ignoreCase = true) && it.needsCheck }
                        ?: return@work
                    val (words, key) = s.keyWordsOf(p)
                    checkingShare = shareId
                    checking = Triple(p, words, key)
                }
            }
        }

    private fun noAccount(r: Invited.NoAccount, server: String): String = when (r.why) {
        Invited.Why.NOT_MADE ->
            "${r.name} has no ElbeRia on $server yet. Ask them to open ElbeRia " +
                "once, then try again."
        Invited.Why.NOBODY ->
            "There is no one called ${r.name} on $server. Type their name as the " +
                "ZalvoTix app shows it."
        // Uses the detail given, or else suggests opening ZalvoTix.
        Invited.Why.NOT_ASKED -> r.detail.ifBlank {
            "Open the ZalvoTix app on this device and try again."
        }.let { "Couldn't ask $server who ${r.name} is. $it You can also type their vault address." }
        Invited.Why.NO_SUCH_ADDRESS ->
            "There is no ElbeRia account for ${r.email} on $server."
    }

    fun startCheck(v: ServerView, shareId: String, p: Person) = work(v, "the key check") { s ->
        val (words, key) = s.keyWordsOf(p)
        checkingShare = shareId
        checking = Triple(p, words, key)
    }

    /** Lets the checked person in with the key from the check. */
    fun confirm(v: ServerView) {
        // The check is taken and cleared before the background work starts. The dialog closes at
        // once, and a second confirm returns early.
        val (p, _, key) = checking ?: return
        val shareId = checkingShare
        checking = null
        work(v, "letting ${p.name} in") { s ->
            s.confirm(shareId, p, key)
            people[shareId] = s.people(shareId)
            note = "${p.name} is in. They see the shared folders you gave them."
        }
    }

    fun remove(v: ServerView, shareId: String, p: Person) =
        work(v, "taking ${p.name} out") { s ->
            removed = s.remove(shareId, p)
            people[shareId] = s.people(shareId)
        }

    // ── Shared folders ───────────────────────────────────────────────────────

    fun makeFolder(v: ServerView, shareId: String, name: String, memberIds: List<String>) =
        work(v, "the shared folder") { s ->
            s.makeFolder(shareId, name, memberIds)
            people[shareId] = s.people(shareId)
        }

    fun setFolder(v: ServerView, shareId: String, folderId: String, name: String, memberIds: List<String>) =
        work(v, "the shared folder") { s ->
            s.setFolder(shareId, folderId, name, memberIds)
            people[shareId] = s.people(shareId)
        }

    fun deleteFolder(v: ServerView, shareId: String, folderId: String) =
        work(v, "deleting the shared folder") { s -> s.deleteFolder(shareId, folderId) }

    // ── Leaving and stopping ─────────────────────────────────────────────────

    fun rename(v: ServerView, shareId: String, runner: String) =
        work(v, "the new name") { s -> s.rename(shareId, runner) }

    fun leave(v: ServerView, shareId: String) =
        work(v, "leaving") { s ->
            s.leave(shareId)
            // After leaving, the share's own screen is gone, so this returns to the list.
            m.go(SharingScreen(v.conn.id))
        }

    fun stop(v: ServerView, shareId: String) =
        work(v, "stopping the share") { s ->
            val came = s.stop(shareId)
            // The share's entry is dropped, since the share no longer exists.
            people.remove(shareId)
            note = "Sharing stopped. ${came.plural("item")} came back into your own passwords."
            noteForList = true
            m.go(SharingScreen(v.conn.id))
        }

    // ── Taking an invitation ─────────────────────────────────────────────────

    fun acceptLink(v: ServerView, link: String) = work(v, "the invitation") { s ->
        if (!s.acceptLink(link))
            note = "That isn't an invitation link. Copy the whole link from the email."
    }

    // ── Putting an item in one ───────────────────────────────────────────────

    fun share(v: ServerView, item: VaultItem, shareId: String, folders: List<String>, move: Boolean) =
        work(v, "sharing ${item.name}") { s ->
            if (move) s.moveIn(item, shareId, folders) else s.copyIn(item, shareId, folders)
            note = if (move) "${item.name} is now shared."
        else "A copy of ${item.name} is now shared. Yours stays as it is."
        }

    fun setItemFolders(v: ServerView, itemId: String, folders: List<String>) =
        work(v, "the shared folders") { s -> s.setItemFolders(itemId, folders) }

    // ── Pointing your own folder at other people ─────────────────────────────

    fun askShareFolder(v: ServerView, folderId: String) {
        // An earlier result is cleared. loadPeople fills in names and members while the ask is
        // shown.
        folderFailed = null; folderDone = null
        folderAsk = v.conn.id to folderId
        loadPeople(v)
    }

    fun shareFolder(v: ServerView, folderId: String, shareId: String?, runner: String, memberIds: List<String>) {
        // The ask is closed and the progress text set before the background work, so the screen
        // changes at once.
        folderAsk = null; folderFailed = null; folderMoving = "Moving…"
        work(v, "sharing the folder") { s ->
            try {
                val name = v.vault.folders()[folderId]
                    ?: error("That folder is gone.")
                val id = shareId ?: run {
                    // A new share is only made when something in the folder can be shared.
                    val anyShareable = s.inOwnFolder(folderId).any { s.staysBehind(it, "") == null }
                    if (!anyShareable) error("Nothing in $name can be shared.")
                    s.create(runner, name)
                }
                val moved = s.shareFolder(id, folderId, memberIds) { n, total ->
                    folderMoving = "Moving $n of $total…"
                }
                // A failed member refresh is ignored, so a folder that did move is still reported
                // as done.
                runCatching { people[id] = s.people(id) }
                folderDone = v.conn.id to moved
            } catch (e: Exception) {
                folderFailed = when (e) {
                    is IOException -> "Can't reach ${v.name} right now. " +
                        "What already moved is in the share. Share the folder again to move the rest."
                    is ServerRefused -> "${v.name} said no. " + refusal(e)
                    else -> e.message ?: "It didn't work. Try again."
                }
            } finally {
                // The progress text is cleared and folderTick is bumped even after a failure,
                // because some items may already have moved.
                folderMoving = null
                v.folderTick++
            }
        }
    }

    // ── Names ────────────────────────────────────────────────────────────────

    /** Heading for a share: who it is shared with. */
    fun title(sh: Share): String = when {
        // people[sh.id] is null until members are loaded, which gives "Shared by you". An empty
        // list after filtering gives "Not shared with anyone yet". The runner and members with a
        // negative status are left out.
        !sh.runByMe -> "Shared with ${sh.runnerName}"
        else -> people[sh.id]
            ?.filter { !it.isRunner && it.status >= 0 }?.map { it.name }?.ifEmpty { null }
            ?.let { "Shared with ${People.join(it)}" }
            ?: if (people[sh.id] == null) "Shared by you" else "Not shared with anyone yet"
    }

    /** Who a shared row is from or with, or null when the names only repeat the folder's. */
    fun who(r: SharedRow): String? = if (!r.share.runByMe) {
        r.share.runnerName.takeIf { it.whoOther(r) }?.let { "from $it" }
    } else {
        // Only members who can see this row's folder count. Names that only repeat the folder name
        // are dropped. If none are left, this gives null.
        people[r.share.id].orEmpty()
            .filter { !it.isRunner && it.status >= 0 && r.folder.id in it.folders }
            .map { it.name }.filter { it.whoOther(r) }.ifEmpty { null }
            ?.let { "with ${People.join(it)}" }
    }

    /** True when the name is not blank and differs from the folder's name. */
    private fun String.whoOther(r: SharedRow) =
        isNotBlank() && !trim().equals(r.folder.name.trim(), ignoreCase = true)

    fun runBy(sh: Share) = if (sh.runByMe) "Run by you" else "Run by ${sh.runnerName}"
}
