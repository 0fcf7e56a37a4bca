package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import org.zalvotix.admin.ssh.KeyComment
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.BackupLink
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.ConnectorBackup
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.DirectoryAnswer
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.LvaultKind
import org.zalvotix.vault.core.PeerBook
import org.zalvotix.vault.core.PinnedHttp
import org.zalvotix.vault.core.Probe
import org.zalvotix.vault.core.Recovery
import org.zalvotix.vault.core.Sealed
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.ServerVault
import org.zalvotix.vault.core.SshConnectorBackup
import org.zalvotix.vault.core.SshExec
import org.zalvotix.vault.core.SshjExec
import org.zalvotix.vault.core.SyncPeer
import org.zalvotix.vault.core.SyncTransport
import org.zalvotix.vault.core.TcpTransport
import org.zalvotix.vault.core.WeeklyCopy
import org.zalvotix.vault.core.WeeklyResult

class VaultModel(
    private val platform: VaultPlatform,
    /** Work runs on the caller's thread. */
    private val inline: Boolean = false,
    private val sshFor: (BackupLogin) -> SshExec = { SshjExec(it) },
    private val linkHttp: (BackupLink) -> PinnedHttp = { PinnedHttp(it.certSha256) },
    private val transportFor: (String, Int) -> SyncTransport = { a, p -> TcpTransport(a, p) },
    // Pinned by certificate, with 3 s timeouts.
    private val copyHttp: (CopyEndpoint) -> PinnedHttp = {
        PinnedHttp(it.certSha256, allowSelfSigned = true, connectTimeoutMs = 3000, readTimeoutMs = 3000)
    },
    /** Monotonic clock for this process's timing. */
    private val mono: () -> Long = { System.nanoTime() / 1_000_000 },
    /** Wall clock, used for the weekly LibreBackup copy. */
    private val wall: () -> Long = { System.currentTimeMillis() },
    /** Runs background work, when given; without it and without [inline],
     *  the books are read on their own threads at unlock. */
    private val background: ((() -> Unit) -> Unit)? = null,
    /** Whether the recovery key is offered as soon as a keyring lacks one. */
    private val autoRecoveryKey: Boolean = true,
) {
    /** The Connector backup, once a backup login exists. */
    var backup: ConnectorBackup? = null
    /** Servers still running their password change in the background. */
    internal val changeStates: SnapshotStateMap<String, ChangeState> = mutableStateMapOf()
    internal val loginBook: LoginBook = LoginBook(keyring)
    internal val peerBook: PeerBook = PeerBook(keyring)
    /** When the backup name was last taken from a known source (mono
     *  clock), or far in the past if never. */
    private var backupNameAt: Long = Long.MIN_VALUE / 2
    internal val linkServers: SnapshotStateList<VaultLinkServer> = mutableStateListOf()
    /** Set when a caller opened the vault itself; no recovery key is offered then. */
    @Volatile
    private var openedByCaller: Boolean = false
    /** Adopts and saves the prepared recovery key once it is confirmed. */
    private var recoveryCommit: (() -> Unit)? = null
    /** The recovery key is offered at most once. */
    private var recoveryOffered: Boolean = false

    /**
     * Offer the recovery key, once, to a keyring that has none yet, unless
     * a caller opened the vault or a key is already being shown.
     */
    fun offerRecoveryKey() {
        val k = keyring ?: return
        // Each condition blocks the offer: the option is off, the keyring already has a recovery
        // key, it was offered before, a caller opened the vault, or a key is already on screen.
        if (autoRecoveryKey && !k.hasRecovery && !recoveryOffered && !openedByCaller &&
            recoveryKey == null
        ) {
            // Marked before the key is prepared, so a throw from prepareRecoveryKey still leaves
            // the key offered at most once.
            recoveryOffered = true
            // PREPARE, don't commit: the sheet shows this key now; the
            // keyring adopts + saves it only when the user confirms it.
            val (key, commit) = k.prepareRecoveryKey()
            recoveryKey = key
            recoveryCommit = commit
            recoveryAuto = true
            recoveryMessage = null
            screen = Screen.RecoveryKey
        }
    }

    /**
     * Accept-button commit. Offered automatically: commit the prepared key
     * and land Home. Otherwise just close.
     */
    fun finishRecovery() {
        if (recoveryAuto) {
            // Only this path commits the prepared key. Clearing it afterwards keeps a second call
            // from committing twice.
            recoveryCommit?.invoke()
            recoveryCommit = null
            recoveryAuto = false
            recoveryKey = null
            recoveryMessage = null
            go(Screen.Home)
        } else {
            // A key shown on request has no pending commit, so closing only clears the sheet.
            recoveryKey = null
            recoveryMessage = null
            // Back to Settings while a keyring is open, else Home.
            go(if (keyring != null) Screen.Settings else Screen.Home)
        }
    }

    fun shareRecovery() {
        val k = recoveryKey ?: return
        val filename = "ElbeRia recovery key ${LocalDate.now()}.txt"
        platform.shareText(filename, Recovery.sheetText(k, LocalDate.now().toString())) {
            // Only success sets a message; a declined share leaves the previous one in place.
            if (it) recoveryMessage = "Sheet prepared — save or print the shared file."
        }
    }

    fun printRecovery() {
        val k = recoveryKey ?: return
        platform.printHtml("ElbeRia recovery key.html", Recovery.sheetHtml(k, LocalDate.now().toString(), qr = true)) {
            if (it) recoveryMessage = "Document prepared — use print or save to PDF in the app you choose."
        }
    }

    fun saveRecoveryFile() {
        val k = recoveryKey ?: return
        val filename = "ElbeRia recovery key ${LocalDate.now()}.txt"
        platform.saveText(filename, Recovery.sheetText(k, LocalDate.now().toString())) {
            // Both outcomes set a message, so an earlier success line is replaced when the save is
            // declined.
            recoveryMessage =
                if (it) "Plain text sheet chosen." else "No file prepared yet."
        }
    }

    fun saveRecoveryQr() {
        val k = recoveryKey ?: return
        platform.saveBytes("ElbeRia recovery key ${LocalDate.now()}.png", Recovery.qrPng(k)) {
            recoveryMessage = if (it) "Recovery QR chosen." else "No file prepared yet."
        }
    }

    /** Runs the weekly copy to the backup over SSH for [login]. */
    private fun runWeeklyWith(
        login: BackupLogin,
        pw: String,
    ): WeeklyResult =
        WeeklyCopy(sshFor(login), login.deviceId, lvault())
            .run(contentsFor(LvaultKind.BOTH, only = null), pw, wall())

    /** Whether the placed server [v] answers at the link server's vault address. */
    private fun matchesServer(
        v: ServerView,
        l: VaultLinkServer,
    ) = l.vaultUrl.isNotBlank() && v.conn.addresses.contains(normalise(l.vaultUrl))

    /** Asks the ZalvoTix app for the people directory of server [id]. */
    private fun askPeople(
        app: ZalvoTixLink,
        find: String,
        emails: List<String>,
        id: String,
    ): DirectoryAnswer = app.people(identity = id, find = find, teach = emails)

    // Two lowercase hex digits per byte; negative bytes come out unsigned, e.g. -1 gives "ff" and
    // 10 gives "0a".
    private fun hexByte(it: Byte): CharSequence = "%02x".format(it)

    private fun forgetMatches(
        id: String,
        it: ServerView,
    ) = it.conn.id == id

    private fun serverIdOf(it: ServerView): CharSequence = it.conn.id

    private fun readBooksAndDevices(
        k: Keyring,
        main: String,
    ) {
        val t1 = System.nanoTime()
        val e0 = Sealed.derivations.get()
        // With inline or background work, both books load one after the other on this thread, and
        // failures are dropped.
        if (inline || background != null) {
            runCatching { peerBook.load(main) }
            runCatching { loginBook.load(main) }
        } else {
            // The devices book loads on a worker thread while the logins
            // book loads here.
            val peersRead = Thread({
                try {
                    peerBook.load(main)
                } catch (e: Exception) {
                    KeyLog.info("unlock: devices book could not be read")
                }
            }, "elberia-peers")
            // A daemon thread cannot keep the process alive if unlock is abandoned.
            peersRead.isDaemon = true
            peersRead.start()
            try {
                runCatching { loginBook.load(main) }
            } finally {
                // The join in finally means the devices book has finished, or failed, before
                // refreshPeers and the backup steps below read it.
                peersRead.join()
            }
        }
        stepLog("unlock: logins and devices books read", t1, e0)
        val bl = loginBook.backup
        // An existing backup is kept; one is built only when none exists and the book holds a
        // backup login.
        if (backup == null && bl != null) backup = SshConnectorBackup(sshFor(bl))
        // Prefer a locally remembered name over the one carried in the
        // login, and record when it was taken.
        val stored =
            if (bl != null) runCatching { backupNameFile.readText().trim() }.getOrNull()?.takeIf { s -> s.isNotEmpty() }
            else null
        backupName = stored ?: bl?.name
        // Long.MIN_VALUE / 2 marks "never". Halving keeps mono() minus it within a Long, where the
        // full MIN_VALUE would overflow.
        backupNameAt = if (stored != null) mono() else Long.MIN_VALUE / 2
        k.setBackup(backup)
        ownPublic = loginBook.deviceKey?.publicLine ?: ""
        refreshPeers()
        // Send the LibreBackup copy before the weekly tick; it stays
        // pending when this device could not push it.
        if (bl != null) {
            // The push runs before the weekly tick. A false result leaves the copy pending.
            backupPending = !k.pushBackup()
            stepLog("unlock: LibreBackup copy sent", t1, e0)
        }
        // Weekly tick at unlock.
        weeklyTick(async = false, rechain = true)
        moveSoon()
    }

    // Returns null when the peer has no address, so no transport is opened.
    private fun openTransport(p: SyncPeer): SyncTransport? = p.address?.let { transportFor(it, p.port) }

    private fun keyLabelFor(
        device: String,
        fp: String,
    ) = KeyComment.make("elberia", null, device, fp)

    // Unlike copyHttp, this pin refuses self-signed certificates.
    private fun pinnedHttpFor(it: String): PinnedHttp = PinnedHttp(it, allowSelfSigned = false)

    private fun idOf(it: ConnServer): String = it.id

    // Returns null for a blank id, an id with no view, or the same view instance as v.
    private fun contextName(
        v: ServerView,
        id: String,
    ): String? = id.takeIf { it.isNotBlank() }?.let { viewNow(it)?.takeIf { s -> s !== v }?.name }

    private fun createdFolder(it: String) {
    }

    private fun showWipeProgress(
        v: ServerView,
        d: Int,
        t: Int,
    ) {
        v.wipeLine = "Deleting $d of $t…"
    }

    private fun showSelectedWipeProgress(
        v: ServerView,
        d: Int,
        t: Int,
    ) {
        v.wipeLine = "Deleting $d of $t…"
    }

    /**
     * Entries of [ls] this device may still teach: those without a known
     * serial, and those whose serial is the link's current one or one of
     * its former ids.
     */
    internal fun teachableFrom(
        k: Keyring,
        ls: VaultLinkServer,
    ): List<ConnServer> =
        run {
            // A blank serverId counts as unknown, and then every entry passes the filter.
            val sid = ls.serverId?.takeIf { it.isNotBlank() }
            // Entries without a serial always pass. Otherwise the serial must be the current one
            // or appear in formerIds.
            entriesOf(k, ls)
                .filter { e -> sid == null || e.sid == null || e.sid == sid || e.sid in ls.formerIds }
        }

    private fun usableServerId(it: VaultLinkServer): String? = it.serverId?.takeIf { s -> s.isNotBlank() }

    // For example, serverId "a1" on an owned link gives "a1+". A null serverId falls back to the
    // link id.
    private fun logEntry(it: VaultLinkServer): CharSequence = (it.serverId ?: it.id) + if (it.owned) "+" else ""

    private fun goneMatches(
        id: String,
        it: ServerView,
    ) = it.conn.id == id

    private fun opensFromConnector(
        ls: VaultLinkServer,
        a: String,
        k: Keyring,
        raw: ConnServer,
    ): Boolean {
        // Whether the connector opens the server at address [a] for [ls].
        val cfg =
            ServerConfig(
                raw.id,
                keptTitle(ls),
                a,
                accountFor(ls) ?: "vault@elberia.invalid",
                certSha256 = ls.vaultCertSha256,
            )
        // When the link has no account, a placeholder address under the .invalid domain fills the
        // config.
        val access = ServerAccess(vaultFor(cfg), k)
        return access.openFromConnector() is Access.Opened
    }

    private fun placedId(it: ServerView) = it.conn.id

    // A server with no link entry counts as not opted out. Only memberVault "none" opts out.
    private fun notOptedOut(id: String) = linkServers.firstOrNull { it.id == id }?.let { it.memberVault != "none" } ?: true

    private fun registerInvited(
        l: ZalvoTixLink,
        linkId: String,
        why: Ref.ObjectRef<String?>,
        onCarried: () -> Unit,
        signup: String,
    ): String? {
        // Register or sign in with the terms carried from the sign-up
        // screen; null means it went through.
        val err = try { l.register(linkId, signup) } catch (e: Exception) { e.message ?: "The ZalvoTix app didn't answer." }
        // A null error means success. A thrown exception becomes its message, or the fallback text
        // when it has none.
        why.element = err
        if (err == null) onCarried()
        return err
    }

    private fun addedMatch(
        v: ServerView,
        it: ServerView,
    ) = it.conn.id == v.conn.id

    /** What a probe means for this account: for a member, the vault counts
     *  once the link reports it ready; otherwise the probe decides. */
    private fun probeLinkedFound(
        a: Ask,
        p: Probe,
    ) = if (a.member) {
        // For a member, an unreachable probe wins over a "ready" link state.
        when {
            p == Probe.UNREACHABLE -> Found.NO_ANSWER
            a.s.memberVault == "ready" -> Found.VAULT
            else -> Found.NONE
        }
    } else {
        when (p) {
            Probe.FOUND -> Found.VAULT
            Probe.NO_VAULT -> Found.NONE
            Probe.UNREACHABLE -> Found.NO_ANSWER
        }
    }

    private fun passwordVault(
        k: Keyring,
        s: ConnServer,
    ): ServerVault = vaultFor(k.resolve(s).config())

    private fun changeAllVault(
        k: Keyring,
        s: ConnServer,
    ): ServerVault = vaultFor(k.resolve(s).config())

    private fun recordChange(
        id: String,
        st: ChangeState,
    ) {
        // Replaces any earlier state for the same server id.
        changeStates[id] = st
    }
}
