/*
 * Keeps the desktop vault's screen state: the Keyring's server list, this device's SSH key and the
 * devices each server lets in, and the steps for joining another device's Keyring. A join runs in
 * order: joinPoll asks the other device until it approves, keeping the sealed Keyring copy and
 * adding the peer, and then joinMain opens that copy with the main password. Once a Keyring is
 * open, loadServers builds one ServerView per placed server, reusing views that did not change.
 * Per-server SSH logins and the device key live in loginBook, and they are written to disk only
 * while mainPw is known.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.io.IOException
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.ConnectorProblem
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.DeviceKey
import org.zalvotix.vault.core.DeviceKeys
import org.zalvotix.vault.core.DeviceNames
import org.zalvotix.vault.core.DeviceRow
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.FileCopyStore
import org.zalvotix.vault.core.HostKeyMismatch
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.PeerBook
import org.zalvotix.vault.core.PinnedHttp
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.ServerDevices
import org.zalvotix.vault.core.ServerVault
import org.zalvotix.vault.core.SshExec
import org.zalvotix.vault.core.SyncClient
import org.zalvotix.vault.core.SyncPeer
import org.zalvotix.vault.core.SyncTransport

class VaultModel(
    private val platform: VaultPlatform,
    private val http: Http,
    private val iterations: Int,
    private val sshFor: (BackupLogin) -> SshExec,
    private val transportFor: (host: String, port: Int) -> SyncTransport,
    private val deviceName: String,
    private val copyHttp: (CopyEndpoint) -> Http,
    private val scanHostKeys: (host: String, port: Int) -> List<String>,
    /** Wall-clock milliseconds. */
    private val wall: () -> Long = { System.currentTimeMillis() },
    /** The client a server vault probes the server with. */
    private val probeHttp: Http,
) {
    // Both stores sit under platform.dataDir and are encrypted with platform.crypto; the connector
    // store also takes the wall clock.
    private val connectorStore = FileConnectorStore(File(platform.dataDir), platform.crypto, wall)

    private val copies = FileCopyStore(File(platform.dataDir), platform.crypto)
    // loadServers swaps these contents only when the new list differs from the old one.
    val servers = mutableStateListOf<ServerView>()

    // Holds the SSH login for each server, keyed by connection id, and this device's key; it is
    // saved only under mainPw.
    private val loginBook = LoginBook(platform.loginsFile, platform.crypto)
    private val peerBook = PeerBook(platform.peersFile, platform.crypto)

    // Names keys by their fingerprint, as nameDevice sets them.
    private val deviceNames = DeviceNames(platform.namesFile)

    // The main password is held once the Keyring is open, so the logins
    // can be saved again.
    private var mainPw: String? = null

    // Joining another device's Keyring.
    private var joining: SyncClient.Joining? = null
    // Set when the other device approves, read by joinMain and cleared once the copy opens.
    private var joinSealed: String? = null
    private var joinSecret: String? = null

    // The other device's address, and its name once it has approved.
    private var joinHost: Pair<String, String>? = null

    // The three device maps are keyed by the server's connection id.
    val deviceRows = mutableStateMapOf<String, List<DeviceRow>>()

    val deviceMessage = mutableStateMapOf<String, String>()
    // True once a checked SSH login for that server is stored.
    val deviceLogin = mutableStateMapOf<String, Boolean>()

    // Made by platform.crypto the first time a vault needs it, then the same for this model's
    // life.
    private val deviceIdLazy = lazy { platform.crypto.newId() }
    private val deviceId: String get() = deviceIdLazy.value
    // Passed unchanged to every ServerVault that vaultFor builds.
    private val bwDeviceType: Int get() = if (platform.osName == "android") 0 else 8

    // Makes the client for a server whose certificate is pinned by its SHA-256.
    var pinnedHttp: (String) -> Http = { http }

    // The Keyring the server list was last loaded from.
    private var listedFor: Keyring? = null
    // Backed by Compose state so the screen sees changes; it counts the servers that loadServers
    // skips as unplaced.
    private val notHereState = mutableStateOf(0)
    var notHere: Int
        get() = notHereState.value
        private set(value) { notHereState.value = value }

    // Caches ServerAccess by connection id; loadServers empties it when the Keyring object changes
    // and drops entries for changed or removed servers.
    private val accessOf = HashMap<String, ServerAccess>()
    private val memberStateSeen = HashMap<String, String>()

    // Does nothing unless a join is under way and an address is known.
    fun joinPoll() = io {
        val j = joining ?: return@io
        // Only the address half of the pair is taken.
        val (addr) = joinHost ?: return@io
        try {
            // The address is host:port, with 47190 when no port is given.
            val transport = transportFor(
                addr.substringBefore(':'),
                addr.substringAfter(':', "").toIntOrNull() ?: 47190,
            )
            when (val p = SyncClient(peerBook, deviceName).poll(transport, j)) {
                is SyncClient.Poll.Approved -> {
                    joinSealed = p.sealed
                    joinSecret = p.secret
                    joinHost = addr to p.hostName
                    // The peer is stored in memory now, but peerBook is saved only in joinMain,
                    // under the main password.
                    peerBook.add(
                        SyncPeer(
                            p.hostId, p.hostName, p.secret, addr.substringBefore(':'),
                            addr.substringAfter(':', "").toIntOrNull() ?: 47190,
                        )
                    )
                    // Moves to the step that asks for the Keyring password.
                    start = Start.JoinMain
                }
                SyncClient.Poll.Denied -> {
                    joinMessage = "The other device said no."
                    start = Start.JoinForm
                    // With joining cleared, any later poll returns at once.
                    joining = null
                }
                // Nothing changes, so the caller can poll again.
                SyncClient.Poll.Waiting -> {}
            }
        } catch (_: IOException) {
            // joining is kept here, so a later poll can try again.
            joinMessage = "Lost touch with the other device."
        }
    }

    fun joinMain(main: String) = io {
        val sealed = joinSealed ?: return@io
        // adopt gives either a Keyring or the reason it could not open the copy.
        val (k, problem) = Keyring.adopt(connectorStore, sealed, main, iterations)
        if (k == null) {
            // Only WRONG_MAIN gets the password message; every other problem gets the general one.
            lockedError = if (problem == ConnectorProblem.WRONG_MAIN)
                "That isn't the Keyring password."
            else "That copy can't be opened."
            return@io
        }
        lockedError = null
        // mainPw is set before setUpDevices and any login save that needs it.
        mainPw = main
        keyring = k
        peerBook.save(main)
        joinSealed = null; joining = null
        setUpDevices(k, main)
        loadServers(k)
        start = Start.Form
        screen = Screen.Home
    }

    // --- This device, as the servers see it ---------------------------------

    /** Labels a new key for the given device. */
    private fun keyLabel(device: String): (String) -> String = { fp -> keyLabelFor(device, fp) }

    // One key for this device, kept with the logins and made on first use.
    private fun deviceKey(): DeviceKey {
        // Reuses the stored key; a new one is made only when none exists.
        loginBook.deviceKey?.let { return it }
        val k = DeviceKeys.generateLabelled(keyLabel(deviceName))
        loginBook.deviceKey = k
        // Without mainPw the new key stays only in loginBook's memory until a later save.
        mainPw?.let { loginBook.save(it) }
        ownPublic = k.publicLine
        return k
    }

    /** Gets ready to show a server's devices, and lists them when a login is known. */
    fun prepareDevices(v: ServerView) {
        // Makes sure a key exists before the screen shows its public line.
        deviceKey()
        deviceLogin[v.conn.id] = v.conn.id in loginBook.servers
        if (deviceLogin[v.conn.id] == true) loadDevices(v)
    }

    /**
     * Checks over SSH that this device's key is let in, then keeps the login
     * and lists the devices.
     */
    fun connectDevices(v: ServerView, user: String) = io {
        val key = deviceKey()
        // first() throws if the server has no addresses.
        val host = hostOf(v.conn.addresses.first())
        deviceMessage.remove(v.conn.id)
        val pin = pinnedFor(v)
        // Pinned host keys are used when present, otherwise the keys scanned on port 22; an empty
        // result is treated as unreachable.
        val pinnedKeys = pin?.hostKeys ?: scanHostKeys(host, 22)
        if (pinnedKeys.isEmpty()) {
            deviceMessage[v.conn.id] = "Couldn't reach ${v.name} over SSH."; return@io
        }
        // The user is the typed name, else the pinned user, else "root": a blank entry with a pin
        // user of "backup" gives "backup", and with no pin it gives "root".
        val login = BackupLogin(
            v.name, host, pin?.port ?: 22,
            user.ifBlank { pin?.user ?: "" }.ifBlank { "root" },
            pinnedKeys, key.privatePem,
            key.publicLine, "dev",
        )
        try {
            // Running "true" proves the login works without changing anything on the server.
            sshFor(login).run("true")
        } catch (e: HostKeyMismatch) {
            deviceMessage[v.conn.id] =
                "The SSH host key of ${v.name} is not the one ${
                    if (pin != null) "the ZalvoTix app pinned" else "that was pinned"
                }, so nothing was connected. Check that this is the right server."
            return@io
        } catch (_: IOException) {
            deviceMessage[v.conn.id] =
                "This device's key isn't allowed on ${v.name} yet. " +
                    "Add the line above to the server's authorized keys, then check again."
            return@io
        }
        // The login is kept only after the check passes.
        loginBook.servers[v.conn.id] = login
        mainPw?.let { loginBook.save(it) }
        deviceLogin[v.conn.id] = true
        loadDevices(v)
    }

    // Does nothing when no login is stored for the server.
    fun loadDevices(v: ServerView) {
        val login = loginBook.servers[v.conn.id] ?: return
        deviceRows[v.conn.id] = try {
            // On either failure the early return skips the assignment, so the rows shown before
            // stay in place.
            ServerDevices(sshFor(login), deviceNames).list(ownPublic)
        } catch (_: HostKeyMismatch) {
            deviceMessage[v.conn.id] =
                "The SSH host key of ${v.name} has changed, so nothing was connected. It was not replaced."
            return
        } catch (_: IOException) {
            deviceMessage[v.conn.id] = "Can't reach ${v.name} to list its devices."
            return
        }
    }

    fun nameDevice(v: ServerView, row: DeviceRow, name: String) {
        // The name is stored by fingerprint, and then the list is fetched again over SSH.
        deviceNames.set(row.fingerprint, name)
        loadDevices(v)
    }

    fun removeDevice(v: ServerView, row: DeviceRow) = io {
        val login = loginBook.servers[v.conn.id] ?: return@io
        // remove gives error text or null; on null the success message names the key, or says
        // "That key" when it has no name.
        val err = ServerDevices(sshFor(login), deviceNames).remove(row)
        deviceMessage[v.conn.id] =
            err ?: "${row.name ?: "That key"} can no longer reach ${v.name}."
        loadDevices(v)
    }

    /** Rebuilds the Keyring under a new main password and opens it. */
    fun openEachServer(newMain: String) = io {
        // The server list is only cleared here; it is filled again by a later loadServers call.
        val k = ServerAccess.rebuild(connectorStore, newMain, iterations)
        mainPw = newMain
        keyring = k
        setUpDevices(k, newMain)
        servers.clear()
        connectorDamaged = false
        lockedError = null
        screen = Screen.Home
        start = Start.Form
    }

    private fun vaultFor(cfg: ServerConfig): ServerVault {
        // A blank fingerprint means a plain client; otherwise every call goes through the pinned
        // client, and probes use its forProbe client when it is a PinnedHttp.
        if (cfg.certSha256.isBlank()) {
            return ServerVault(
                cfg, http = http, copies = copies, selfDevice = deviceId, connectorNow = wall,
                copyHttp = copyHttp, probeHttp = probeHttp, bwDeviceType = bwDeviceType,
            )
        }
        val pinned = pinnedHttp(cfg.certSha256)
        return ServerVault(
            cfg = cfg, http = pinned, copies = copies, selfDevice = deviceId,
            connectorNow = wall, copyHttp = copyHttp, probeHttp = (pinned as? PinnedHttp)?.forProbe() ?: pinned,
            bwDeviceType = bwDeviceType,
        )
    }

    internal fun loadServers(k: Keyring) {
        memberStateSeen.clear()
        // The test is by identity, so a new Keyring object drops every cached access even when its
        // contents are equal.
        if (k !== listedFor) {
            accessOf.clear()
            listedFor = k
        }
        val before = servers.toList().associateBy { it.conn.id }
        val order = ServerOrder.parse(setting("order"))
        val history = k.superseded()
        val next = ArrayList<ServerView>()
        for (c in ServerOrder.sort(k.servers, order) { sortKeyOf(it) }) {
            // Superseded servers are left out entirely; unplaced ones are left out here but
            // counted in notHere.
            if (c.id in history || k.resolve(c).unplaced) continue
            val old = before[c.id]
            next += when {
                // Unchanged apart from its time stamp: the old view stays.
                old != null && old.conn.copy(updatedAt = 0L) == k.resolve(c).copy(updatedAt = 0L) -> old
                old != null -> {
                    accessOf.remove(c.id)
                    viewOf(k, c).also { n -> keepShown(old, n) }
                }
                else -> {
                    accessOf.remove(c.id)
                    viewOf(k, c)
                }
            }
        }
        val kept = next.map { it.conn.id }.toSet()
        // Drops cached access for servers no longer listed.
        accessOf.keys.retainAll(kept)
        if (next != servers.toList()) {
            servers.clear()
            servers.addAll(next)
        }
        notHere = k.servers.count { it.id !in history && k.resolve(it).unplaced }
        // Every view is refreshed, the kept ones included.
        for (v in next) refresh(v)
    }

    // A rebuilt view keeps what an opened or fixed old view was showing.
    private fun keepShown(old: ServerView, n: ServerView) {
        // Only an opened or fixed view passes its content on; any other state keeps the new view's
        // own defaults.
        if (old.access !is Access.Opened && old.access !is Access.Fixed) return
        n.access = old.access
        n.items = old.items
        n.lastSync = old.lastSync
        n.synced = old.synced
        n.linkId = old.linkId
    }

    /**
     * One view of a server, on [vault] when one is given.
     */
    private fun viewOf(k: Keyring, c: ConnServer, vault: ServerVault? = null): ServerView {
        // An unplaced server is shown under a name, with no place to open.
        val r = k.resolve(c)
        // A placed server is shown as it resolves.
        if (!r.unplaced) return ServerView(r, vault ?: vaultFor(r.config()))
        // A blank name is shown as "A server".
        val shown = if (r.name.isBlank()) "A server" else r.name
        val v = ServerView(r.copy(name = shown), vault ?: vaultFor(r.copy(name = shown).config()))
        // Marked as having no place and not loading, so the screen does not wait on it.
        v.access = Access.NoPlace; v.loading = false
        return v
    }
}
