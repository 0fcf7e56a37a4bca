package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate
import org.zalvotix.vault.core.BitwardenExport
import org.zalvotix.vault.core.ChangeAll
import org.zalvotix.vault.core.ImportResult
import org.zalvotix.vault.core.Lvault
import org.zalvotix.vault.core.LvaultContents
import org.zalvotix.vault.core.LvaultKdf
import org.zalvotix.vault.core.LvaultKind
import org.zalvotix.vault.core.LvaultOpen
import org.zalvotix.vault.core.SavedCopy
import org.zalvotix.vault.core.SavedServer

class VaultModel(
    private val platform: VaultPlatform,
    private val iterations: Int,
) {
    val servers: SnapshotStateList<ServerView> = mutableStateListOf()

    /**
     * While null, `saveBackupFile` needs an explicit password.
     */
    private var mainPw: String? = null

    /** Resume the password changes still waiting on every placed server. */
    fun resumeWaiting() {
        io {
            val k = keyring ?: return@io
            val ca = ChangeAll(
                k,
                { s -> resumeWaitingLookup(k, s) },
                { id, st -> resumeWaitingChanged(id, st) },
            )
            // Only servers with a pending change that are not unplaced are resumed. A locked
            // keyring resumes nothing.
            for (s in k.servers.filter { it.next != null && !it.unplaced }) {
                ca.resume(s.id)
            }
        }
    }

    /** Every server with its saved password, items and folders. */
    private fun savedServers(): List<SavedServer> = servers.map {
        // The password is null when the keyring is locked or has no entry for this server.
        SavedServer(
            it.name,
            it.conn.addresses,
            it.conn.email,
            keyring?.server(it.conn.id)?.password,
            it.vault.items(),
            it.vault.folders(),
        )
    }

    /** Save every server, with its password and vault, as a copy locked with [password]. */
    fun saveCopy(password: String) {
        // Cleared first, so an earlier save's result isn't shown while this one is pending.
        copiesMessage = null
        // `LocalDate` prints as ISO yyyy-MM-dd, so the file name sorts by date.
        platform.saveText(
            "ElbeRia-" + LocalDate.now() + ".lvault",
            SavedCopy(iterations).write(savedServers(), password),
            this::saveCopyDone,
        )
    }

    /** Save the server passwords as a plain text sheet. */
    fun saveSheet() {
        copiesMessage = null
        platform.saveText(
            "ElbeRia-server-passwords.txt",
            SavedCopy(iterations).sheet(savedServers()),
            this::saveSheetDone,
        )
    }

    /** Open a saved copy and bring it in with [password]. */
    fun bringIn(password: String) {
        platform.openText { text -> bringInText(password, text) }
    }

    /** Open an export from another password manager and import it into [target]. */
    fun importBitwarden(target: ServerView, password: String?) {
        platform.openText { text -> importBitwardenText(password, target, text) }
    }

    /** The message shown after saving a backup, or null if none. */
    var savedMessage by mutableStateOf<String?>(null)

    /** The key derivation used for .lvault files. */
    lateinit var lvaultKdf: LvaultKdf

    /**
     * A new `Lvault` on each call, so a change to `lvaultKdf` takes effect on the next read or
     * write.
     */
    private fun lvault() = Lvault(lvaultKdf, iterations)

    /** The text of the backup file that was opened, or null. */
    var fileText by mutableStateOf<String?>(null)
        private set

    /** The file's name, or one made from its kind, or "Backup file". */
    var fileName by mutableStateOf("Backup file")
        private set

    /** What kind of backup the file is, or null if it isn't one. */
    var fileKind by mutableStateOf<LvaultKind?>(null)
        private set

    /** What the file holds, once it's been unlocked. */
    var fileContents by mutableStateOf<LvaultContents?>(null)
        private set

    /** Whether the unlocked file is in the old format. */
    var fileOld by mutableStateOf(false)
        private set

    /** Why the file can't be opened, or null. */
    var fileError by mutableStateOf<String?>(null)

    /** What happened when the contents were brought into this device. */
    var fileMessage by mutableStateOf<String?>(null)

    private fun contentsFor(kind: LvaultKind, exportTarget: ServerView?): LvaultContents {
        val vs = when {
            kind == LvaultKind.KEYRING -> emptyList<SavedServer>()
            // `exportTarget` narrows the backup to one server only when the kind isn't KEYRING.
            exportTarget != null -> listOf(
                SavedServer(
                    exportTarget.name,
                    exportTarget.conn.addresses,
                    exportTarget.conn.email,
                    keyring?.server(exportTarget.conn.id)?.password,
                    exportTarget.vault.items(),
                    exportTarget.vault.folders(),
                ),
            )
            else -> savedServers()
        }
        // VAULTS backups leave out the keyring data, and KEYRING backups carry no servers (see
        // `vs`). Any other kind holds both.
        return LvaultContents(
            kind,
            LocalDate.now().toString(),
            if (kind == LvaultKind.VAULTS) null else keyring?.data,
            vs,
        )
    }

    /**
     * Write a backup of [kind]; [only] limits it to that server's vault.
     * Without a [password], the main password is used.
     */
    fun saveBackupFile(kind: LvaultKind, only: ServerView?, password: String?) {
        io {
            // An explicit password wins over the main password. With neither, nothing is written
            // and only `savedMessage` is set.
            val pw = password ?: mainPw ?: run {
                savedMessage = "Not saved: the Keyring is locked."
                return@io
            }
            val text = lvault().write(contentsFor(kind, only), pw)
            // The server's name goes into the file name only for a VAULTS backup.
            platform.saveText(
                Lvault.fileName(kind, if (kind == LvaultKind.VAULTS) only?.name else null),
                text,
                this::saveBackupFileDone,
            )
        }
    }

    /**
     * Write every vault's items and folders as unencrypted JSON in Bitwarden's
     * shape, for importing into another password manager.
     */
    fun exportForOtherManager() {
        io {
            val items = servers.flatMap { it.vault.items() }
            // Folder maps are merged in server order, so a later vault's entry replaces an earlier
            // one with the same key.
            val folders = servers.fold(emptyMap<String, String>()) { acc, v -> acc + v.vault.folders() }
            platform.saveText(
                "ElbeRia export for another password manager ${LocalDate.now()}.json",
                BitwardenExport.json(items, folders),
                this::exportDone,
            )
        }
    }

    /** Let the user pick a backup file to open. */
    fun chooseBackupFile() {
        platform.openText { text ->
            chooseBackupText(text)
        }
    }

    /** Show a backup file's text on the Open file screen, ready to be unlocked. */
    fun openBackupText(text: String, name: String?) {
        // Every file field is reset, so an earlier file's contents, error or message never shows
        // against this one.
        val kind = lvault().peek(text)
        fileText = text
        fileKind = kind
        fileContents = null
        fileError = if (kind == null) "This isn't a ElbeRia backup file." else null
        fileMessage = null
        fileOld = false
        // Falls back from the given name, to the name made from its kind, to "Backup file".
        fileName = name ?: kind?.let { Lvault.fileName(it) } ?: "Backup file"
        go(Screen.OpenFile)
    }

    /** Unlock the opened backup file with its password. */
    fun unlockBackupFile(password: String) {
        io {
            val t = fileText ?: return@io
            val r = lvault().open(t, password)
            when (r) {
                is LvaultOpen.Ok -> { fileContents = r.contents; fileOld = r.oldFormat; fileError = null }
                LvaultOpen.WrongPassword -> fileError = "That isn't the password for this file."
                LvaultOpen.Damaged -> fileError = "This file can't be read. It may be damaged."
            }
        }
    }

    /**
     * `fileName` and `fileOld` are left as they are; `openBackupText` sets both again.
     */
    fun closeBackupFile() { fileText = null; fileContents = null; fileError = null; fileMessage = null; fileKind = null }

    /**
     * Bring the open file's contents into this device. Each saved server is matched
     * to one of this device's servers by name or by a shared address; vaults with
     * no match here are skipped.
     */
    fun bringBackFile() {
        io {
            // Nothing is brought in until the file has been unlocked.
            val c = fileContents ?: return@io
            val k = keyring ?: run {
                fileMessage = "Unlock your Keyring first: bringing a file back needs it open."
                return@io
            }

            var added = 0; var already = 0; var newServers = 0; var noServer = 0
            // The keyring is merged and the servers are reloaded before vaults are matched, so
            // servers that come in with this file can receive their vaults. `newServers` is the
            // growth in the server count, not the count of merged entries.
            c.keyring?.let { incoming ->
                val before = k.servers.size
                k.mergeIn(incoming)
                loadServers(k)
                newServers = k.servers.size - before
            }
            for (s in c.servers) {
                // The first server matching by connection name, then any shared address, then
                // display name wins, so one saved vault goes into at most one server. Reordering
                // `servers` can change which one that is.
                val me = servers.firstOrNull {
                    it.conn.name == s.name ||
                        it.conn.addresses.any { a -> s.addresses.contains(a) } ||
                        it.name == s.name
                }
                if (me == null) {
                    noServer++
                    continue
                }

                // Only items and folder names are brought in; the second list is always empty
                // here.
                val r = importInto(me.vault, ImportResult(s.items, emptyList(), s.folderNames()))
                already += r.already
                added += r.added

                me.items = me.vault.items()     // a new item shows at once
                me.folderTick++                 // ...and so does a new folder
                me.waiting = me.vault.waiting
            }

            // Each part that applies becomes a sentence; they are joined with ". " and end with
            // ".".
            fileMessage = buildList {
                if (c.keyring != null) add(
                    if (newServers > 0) "${newServers.plural("server")} added to your Keyring"
                    else "Your Keyring already had everything",
                )
                if (c.servers.isNotEmpty()) add(
                    "${added.plural("item")} brought in, $already already here" +
                        if (noServer > 0) ", ${noServer.plural("vault")} skipped because that server isn't here" else "",
                )
            }.joinToString(". ") + "."
        }
    }

    // The recovery key just made, shown on the recovery key screen.
    var recoveryKey by mutableStateOf<String?>(null)
        private set

    /** Status message on the recovery key screen, or null. */
    var recoveryMessage by mutableStateOf<String?>(null)

    /** Whether the open Keyring has a recovery key. */
    val hasRecovery: Boolean get() = keyring?.hasRecovery ?: false

    /** Make a recovery key and show it. Needs the Keyring open. */
    fun makeRecoveryKey() {
        io {
            val k = keyring ?: return@io
            recoveryKey = k.makeRecoveryKey()
            recoveryMessage = null
            screen = Screen.RecoveryKey
        }
    }

    var recoveryAuto by mutableStateOf(false)
        private set

}
