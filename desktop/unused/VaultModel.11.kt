/*
 * Drives the desktop vault screen: unlocking, restoring or recovering the Keyring, pairing a
 * backup server, syncing with peer devices and moving the Keyring back to the older kind. Once a
 * Keyring opens, setUpDevices loads places, starts the TCP sync host and chains change hooks, so
 * each Keyring change triggers a sync and then keepSoon. Sync results go into syncState, and
 * refreshPeers turns them into the observable peer and join-request lists. A backup login redeemed
 * before any Keyring is unlocked waits in pendingLogin until restoreMain uses it.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import java.io.IOException
import org.zalvotix.vault.core.BackupLink
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.BackupPairing
import org.zalvotix.vault.core.ConnectorBackup
import org.zalvotix.vault.core.ConnectorProblem
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.JoinRequest
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.KeptOutcome
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.KeyringKeeper
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.Move
import org.zalvotix.vault.core.PeerBook
import org.zalvotix.vault.core.PlacesBook
import org.zalvotix.vault.core.Sealed
import org.zalvotix.vault.core.SshConnectorBackup
import org.zalvotix.vault.core.SshExec
import org.zalvotix.vault.core.SyncClient
import org.zalvotix.vault.core.SyncHost
import org.zalvotix.vault.core.SyncOutcome
import org.zalvotix.vault.core.SyncProof
import org.zalvotix.vault.core.SyncTransport
import org.zalvotix.vault.core.TcpSyncServer
import org.zalvotix.vault.core.syncAll

class VaultModel {

    private val platform: VaultPlatform
    private val http: Http
    private val iterations: Int
    /**
     * Builds an SSH runner for a redeemed backup login; used for both pairing and restore.
     */
    private val sshFor: (BackupLogin) -> SshExec

    private val pairHttp: (BackupLink) -> Http

    private val syncPort: Int
    /**
     * Opens a sync transport to a host and port; joinAsk gets both from formLink.
     */
    private val transportFor: (String, Int) -> SyncTransport

    private val deviceName: String
    private val link: ZalvoTixLink?

    private val connectorStore: FileConnectorStore
    /**
     * Stays null until a backup server is paired or restored from; syncNow reports backupPending
     * only when this is set.
     */
    private var backup: ConnectorBackup? = null
    private val loginBook: LoginBook
    private val placesBook: PlacesBook
    private val peerBook: PeerBook
    private var mainPw: String? = null
    private var syncHost: SyncHost? = null
    private var tcp: TcpSyncServer? = null
    /**
     * Holds a redeemed login while no Keyring is unlocked; restoreMain consumes it and clears it.
     */
    private var pendingLogin: BackupLogin? = null
    private var joining: SyncClient.Joining? = null
    private var joinHost: Pair<String, String>? = null

    private val joinRequests = mutableStateListOf<JoinRequest>()
    private val peers = mutableStateListOf<PeerView>()
    /**
     * Last sync outcome label per peer id; kept between syncNow calls and read by refreshPeers.
     */
    private val syncState = HashMap<String, String>()
    private val activity = mutableStateListOf<String>()
    @Volatile
    private var keepDirty = false

    class PeerView(val id: String, val name: String, val state: String)

    fun goBackKeyring() = io {
        val k = keyring ?: return@io
        val main = mainPw ?: return@io
        val now = stamp()
        /**
         * Only Move.Moved goes on to record the setting and update the servers; a refusal shows
         * its reason and stops.
         */
        when (val moved = k.goBack(now)) {
            is Move.Refused -> {
                moveNote = moved.why
                return@io
            }
            is Move.Already -> { moveState(); return@io }
            is Move.Moved -> { }
        }
        putSetting("keyringmove", "back")
        moveState()

        val l = link
        /**
         * Without a link, no servers are touched and the note mentions only this device.
         */
        val owned = if (l != null) ownedServers() else emptyList()
        val done = ArrayList<String>()
        val left = ArrayList<String>()
        if (l != null) {
            val keeper = KeyringKeeper(k, carrier(l), main)
            for (server in owned) {
                // Any exception, including a missing serverId, counts the server as left rather
                // than aborting the loop.
                val outcome = try {
                    keeper.goBackOn(server.serverId!!)
                } catch (e: Exception) {
                    KeptOutcome(Kept.FAILED)
                }
                if (outcome.state == Kept.PLACED) done.add(server.name)
                else left.add(server.name)
            }
        }
        /**
         * With done=[A] and left=[B], this reads "...on this device and on A. B could not be
         * changed and keeps its copy.", with listWords joining the names.
         */
        moveNote = "Your Keyring is the older kind again on this device" +
            (if (done.isNotEmpty()) " and on " + listWords(done) else "") + "." +
            (if (left.isNotEmpty()) " " + listWords(left) + " could not be changed and keeps its copy." else "")
        activity.add("$deviceName took your Keyring back to the older kind")
    }

    fun recoverWithKey(recoveryKey: String, newMain: String) = io {
        val (k, problem) = Keyring.openWithRecovery(connectorStore, recoveryKey, newMain, iterations)
        if (k == null) {
            // Only a DAMAGED problem blames the file; every other failure is reported as a wrong
            // recovery key.
            lockedError = if (problem == ConnectorProblem.DAMAGED)
                "This device's Keyring file can't be read."
            else
                "That recovery key doesn't open this Keyring."
            return@io
        }
        // Places are re-saved under the new password only if the places key loads them; any
        // failure here is swallowed, so recovery still goes on.
        runCatching {
            val dk = k.placesKey()
            if (placesBook.loadWithKey(dk)) placesBook.save(newMain, true, dk)
        }
        // Both books are re-saved under the new password before afterOpen takes over.
        loginBook.save(newMain)
        peerBook.save(newMain)
        afterOpen(k, newMain)
        notice = "Your Keyring is open again, with its new password."
    }

    private fun setUpDevices(k: Keyring, main: String) {
        loginBook.beginLoad()
        peerBook.beginLoad()
        val t0a = System.nanoTime()
        val dA = Sealed.derivations.get()
        if (!k.usePlacesFast(placesBook)) k.usePlaces(placesBook)
        stepLog("unlock: places", t0a, dA)
        k.onBackupSaved = { markBackup() }
        // A missing or unreadable backup stamp file gives 0.
        backupAt = runCatching { backupAtFile.readText().trim().toLong() }.getOrDefault(0L)
        // Must come before watchKeyring: startSync replaces onChange, and watchKeyring then wraps
        // it so a change runs syncNow first and keepSoon after.
        startSync(k, main)
        watchKeyring(k)
        afterUnlock { setUpDevicesAfterUnlock(k, main) }
    }

    private fun startSync(k: Keyring, main: String) {
        // Any previous server is closed first, so a second unlock never leaves two listeners.
        tcp?.close()
        tcp = null
        // A negative port turns sync off; onChange is then not set to syncNow.
        if (syncPort < 0) return
        val h = SyncHost({ keyring }, peerBook, deviceName, { mainPw })
        syncHost = h
        val server = TcpSyncServer(h, null, syncPort)
        try {
            server.start()
            tcp = server
        } catch (e: IOException) {
            tcp = null
            notice = "Sync couldn't start on this device."
        }
        k.onChange = { syncNow() }
    }

    private fun watchKeyring(k: Keyring) {
        val before = k.onChange
        k.onChange = {
            before?.invoke()
            keepSoon()
        }
    }

    fun syncNow() {
        val k = keyring ?: return
        val client = SyncClient(peerBook, deviceName)
        val results = syncAll(peerBook, client, k) { syncNowTransport(it) }
        for ((id, outcome) in results) {
            syncState[id] = when (outcome) {
                // Same and Merged both show as in step; only Merged reloads servers and marks the
                // Keyring to be kept.
                SyncOutcome.Same, SyncOutcome.Merged -> "In step"
                SyncOutcome.NeedsMain -> "Needs the new Keyring password"
                SyncOutcome.Unreachable -> "Waiting"
                SyncOutcome.Refused -> "Not allowed"
            }
        }
        if (results.values.any { it == SyncOutcome.Merged }) {
            loadServers(k)
            keepDirty = true
        }
        refreshPeers()
        backupPending = backup != null && k.backupPending
    }

    fun refreshPeers() {
        peers.clear()
        // Peers with no recorded outcome yet show "Not checked yet".
        for (p in peerBook.peers) peers.add(
            PeerView(
                p.id, p.name,
                syncState[p.id] ?: "Not checked yet",
            )
        )
        joinRequests.clear()
        // Pending join requests come from the sync host; with sync off the list stays empty.
        syncHost?.waiting()?.let { joinRequests.addAll(it) }
    }

    fun allow(r: JoinRequest) {
        syncHost?.approve(r.ticket)
        refreshPeers()
        notice = "${r.name} can now keep the ElbeRia Keyring in step."
    }

    fun deny(r: JoinRequest) {
        syncHost?.deny(r.ticket)
        refreshPeers()
    }

    fun removePeer(id: String) {
        peerBook.remove(id)
        // The peer list is saved only while the main password is known.
        mainPw?.let { peerBook.save(it) }
        refreshPeers()
    }

    fun addBackupServer() = io { pairBackup(formLink, formSource.ifBlank { null }, deviceName) }

    private fun pairBackup(linkText: String, source: String?, name: String) {
        backupMessage = null
        val link = BackupPairing.parseLink(linkText)
        if (link == null) {
            backupMessage = "That isn't a LibreBackup link. It starts with zalvotix://backup."
            return
        }
        val (login, err) = BackupPairing.redeem(pairHttp(link), link, name, source, platform.osName, keyLabel(name))
        if (login == null) {
            backupMessage = err
            return
        }
        val k = keyring
        val main = mainPw
        // With the Keyring unlocked the login is installed at once; otherwise it waits in
        // pendingLogin.
        if (k != null && main != null) {
            loginBook.setBackup(login)
            loginBook.save(main)
            reportedKeyFile.delete()
            backup = SshConnectorBackup(sshFor(login))
            k.setBackup(backup)
            backupName = login.name
            k.onBackupSaved = { markBackup() }
            // pushBackup returning false leaves the backup pending, and replacingBackup is then
            // left unchanged.
            backupPending = !k.pushBackup()
            backupMessage = null
            formLink = ""
            if (!backupPending) replacingBackup = false
            return
        }
        pendingLogin = login
    }

    fun removeBackupServer() = io { dropBackup() }

    /**
     * Redeems the link like pairBackup, but always keeps the login and asks for the Keyring
     * password next.
     */
    fun restorePair() = io {
        backupMessage = null
        val link = BackupPairing.parseLink(formLink)
        if (link == null) {
            backupMessage = "That isn't a LibreBackup link. It starts with zalvotix://backup."
            return@io
        }
        val (login, err) = BackupPairing.redeem(
            pairHttp(link), link, deviceName, formSource.ifBlank { null },
            platform.osName, keyLabel(deviceName),
        )
        if (login == null) {
            backupMessage = err
            return@io
        }
        pendingLogin = login
        start = Start.RestoreMain
    }

    fun restoreMain(main: String) = io {
        val login = pendingLogin ?: return@io
        val b = SshConnectorBackup(sshFor(login))
        val (k, problem) = Keyring.restore(connectorStore, b, main, iterations)
        if (k == null) {
            // Only a PASSWORD problem blames the password; any other failure means no usable copy.
            lockedError = if (problem == ConnectorProblem.PASSWORD)
                "That isn't the Keyring password."
            else "LibreBackup has no copy that can be opened."
            return@io
        }
        lockedError = null
        backup = b
        k.setBackup(b)
        loginBook.setBackup(login)
        loginBook.save(main)
        pendingLogin = null
        mainPw = main
        // Set before setUpDevices, because the SyncHost it builds reads keyring and mainPw through
        // lambdas.
        keyring = k
        setUpDevices(k, main)
        loadServers(k)
        start = Start.Form
        screen = Screen.Home
        offerRecoveryKey()
    }

    fun joinAsk() = io {
        joinMessage = null
        try {
            val host = formLink.trim().substringBefore(':')
            val port = formLink.trim().substringAfter(':', "").toIntOrNull() ?: 47190
            val t = transportFor(host, port)
            val client = SyncClient(peerBook, deviceName)
            // Tells the host which port to reach this device on, 47190 when local sync is off.
            val j = client.requestJoin(t, formSource.ifBlank { null }, if (syncPort < 0) 47190 else syncPort)
            if (j == null) {
                joinMessage = "That device didn't take the request. Try again."
                return@io
            }
            joining = j
            joinCode = SyncProof.spaced(j.code)
            start = Start.JoinWaiting
            // Keeps the typed address together with the name the host reported.
            joinHost = formLink.trim() to j.hostName
        } catch (e: IOException) {
            joinMessage = "Couldn't reach that device. Check its address and that LibreVPN is on."
        }
    }

}
