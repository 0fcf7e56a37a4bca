/*
 * Holds the server views and carries yes/no questions between background callers and the UI. A
 * caller blocks in ask, askMachine or askWithTen after setting controlAsk and calling
 * platform.bringForward. answerAsk or denyPending on the UI side then ends that wait, and a
 * timeout or exception counts as no. The CLI helpers pick an opened, loaded server by name and
 * store items into it. Lasting allowances are kept as "kind subject" lines in allowedReadsFile.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Directory
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.SystemNames
import org.zalvotix.vault.core.VaultItem
import org.zalvotix.vault.core.newest

class VaultModel(
    private val platform: VaultPlatform,
    private val link: ZalvoTixLink?,
    private val wall: () -> Long,
)
{
    val servers = mutableStateListOf<ServerView>()
    private val linkServers = mutableStateListOf<VaultLinkServer>()

    // null = ask the human; otherwise every ask is answered with this value.
    private var autoAnswer: Boolean? = null

    private val gate = ControlGate()

    @Volatile
    private var openedByCaller = false

    val machines: MachineDesk by lazy { MachineDesk(this) }

    private val nameBooks = ConcurrentHashMap<String, FileNameBook>()

    val cliGrants = CliGrants()

    // Only one CLI ask is on screen at a time.
    private val cliAskLock = Any()

    /**
     * The whole file is read on every check, and a match needs that exact line. A missing file or
     * any read error gives false.
     */
    fun allowedForever(kind: String, subject: String): Boolean =
        runCatching {
            allowedReadsFile.takeIf { it.isFile }?.readLines()?.contains("$kind $subject") ?: false
        }.getOrDefault(false)

    fun rememberAllow(kind: String, subject: String) {
        // A newline in subject would split the entry across two lines, so such subjects are
        // refused. Entries already present are not appended again.
        if (subject.isBlank() || '\n' in subject || allowedForever(kind, subject)) return
        runCatching { PrivateFiles.append(allowedReadsFile, "$kind $subject\n") }
    }

    fun denyPending() {
        gate.deny()
        backToCaller()
    }

    /**
     * A set autoAnswer returns at once without touching the UI. The finally clears controlAsk only
     * if it still holds this ask, so a newer ask that replaced it stays on screen.
     */
    fun ask(title: String, body: String, waitMs: Long = 60_000L, nudge: Nudge? = null): Boolean {
        autoAnswer?.let { return it }
        openedByCaller = true
        platform.bringForward(nudge ?: NudgeText.question(title))
        val a = ControlAsk(title, body)
        controlAsk = a
        return try {
            a.answer.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            false
        } finally {
            if (controlAsk === a) controlAsk = null
        }
    }

    /**
     * Same flow as ask, but held under cliAskLock so two CLI asks never overwrite each other's
     * controlAsk.
     */
    fun askMachine(title: String, body: String, waitMs: Long): Boolean = synchronized(cliAskLock) {
        autoAnswer?.let { return it }
        openedByCaller = true
        platform.bringForward(NudgeText.question(title))
        val a = ControlAsk(title, body, denyLabel = "Don't allow")
        controlAsk = a
        try {
            a.answer.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            false
        } finally {
            if (controlAsk === a) controlAsk = null
        }
    }

    internal fun machineLink(): ZalvoTixLink? = link

    // One name book per server, in a file named by the server id with only safe characters kept.
    internal fun nameBook(v: ServerView): FileNameBook =
        nameBooks.getOrPut(v.conn.id) {
            // For example, id "srv:01" becomes names/srv01.txt; the cache itself is keyed by the
            // unfiltered id.
            val safeId = v.conn.id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            FileNameBook(File(platform.dataDir, "names/" + safeId.take(64) + ".txt"))
        }

    internal fun directoryOf(v: ServerView): Directory = Directory { find, emails ->
        val app = link
            ?: return@Directory PeopleReplies.failed("No ZalvoTix app is linked to ElbeRia on this device.")
        // The sid is empty when there is no keyring or it has no entry for this server.
        val sid = keyring?.server(v.conn.id)?.sid ?: ""
        val matches = { server: VaultLinkServer -> server.name == v.name }
        PeopleAsk.ask(
            v.name,
            PeopleAsk.ids(sid, linkServers.toList(), matches, listOf(v.linkId, v.conn.linkId)),
        ) { id -> app.people(id, find, emails) }
    }

    internal fun nowMs(): Long = wall()

    fun answerAsk(yes: Boolean, tenMinutes: Boolean = false) {
        controlAsk?.let {
            // ten is set only when the answer is yes, ten minutes was requested and the ask
            // offered it.
            it.ten = yes && tenMinutes && it.offerTen
            it.answer.complete(yes)
        }
        // Cleared even when no ask was pending.
        controlAsk = null
        backToCaller()
    }

    fun askWithTen(title: String, body: String, waitMs: Long = 60_000L): CliAnswer = synchronized(cliAskLock) {
        // An automatic yes maps to ONCE, never to TEN_MINUTES.
        autoAnswer?.let { return if (it) CliAnswer.ONCE else CliAnswer.DENY }
        openedByCaller = true
        platform.bringForward(NudgeText.question(title))
        val a = ControlAsk(title, body, offerTen = true)
        controlAsk = a
        try {
            if (a.answer.get(waitMs, TimeUnit.MILLISECONDS)) {
                if (a.ten) CliAnswer.TEN_MINUTES else CliAnswer.ONCE
            } else {
                CliAnswer.DENY
            }
        } catch (e: Exception) {
            CliAnswer.DENY
        } finally {
            if (controlAsk === a) controlAsk = null
        }
    }

    private fun cliOpen(): List<ServerView> =
        servers.filter { it.access is Access.Opened && !it.loading }

    fun cliOpenNames(): List<String> = cliOpen().map { it.name }

    fun cliTarget(vault: String? = null): ServerView? {
        val open = cliOpen()
        // Null or blank picks the first open server. Otherwise the match is trimmed and
        // case-insensitive, so " Work " matches "work".
        if (vault.isNullOrBlank()) return open.firstOrNull()
        return open.firstOrNull { it.name.trim().equals(vault.trim(), ignoreCase = true) }
    }

    fun cliStore(item: VaultItem, vault: String? = null, folder: String? = null): CliStored? {
        if (keyring == null) return null
        val v = cliTarget(vault) ?: return null
        var fid = ""
        var made = false
        if (!folder.isNullOrBlank()) {
            // An unknown folder is created on the spot.
            fid = v.vault.folderId(folder, false)
                ?: v.vault.folderId(folder)?.also {
                    made = true
                    v.folderTick++
                }
                ?: ""
        }
        // With no folder, or no id obtained for it, fid stays "" and the item is saved outside any
        // folder.
        val r = saveNow(v, item.copy(folderId = fid))
        val folderName = if (fid.isEmpty()) null else v.vault.folders()[fid] ?: folder!!.trim()
        // The last flag is true only when a folder was named but no id could be found or made.
        return CliStored(v.name, r is Saved.Waiting, folderName, made, !folder.isNullOrBlank() && fid.isEmpty())
    }

    fun appIdOf(v: ServerView): String? =
        v.linkId ?: v.conn.linkId ?: v.items.filter {
            it.kind == Kind.SERVER_KEY && it.orgId.isEmpty() && it.ref.isNotBlank() && !SystemNames.isSpare(it.ref)
        }.newest()?.ref
}
