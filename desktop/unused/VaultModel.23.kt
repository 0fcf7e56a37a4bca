/*
 * Runs a desktop vault UI's keyring session and server list: it adds a server by probing candidate
 * addresses, opens or creates its vault, stores it in the keyring, locks the session, and changes
 * keyring or server passwords. Adding a server starts with connect, which may be followed by
 * serverPassword and/or mainPassword. These park the server in pendingServer and a working
 * password in pendingPassword until finishAdd stores them. The start state set at each step shows
 * which call comes next. lock clears the session state that the other methods fill, and snapshot
 * collections let the UI observe servers and per-server change states.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.ChangeAll
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.HostKeys
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.Open
import org.zalvotix.vault.core.Passwords
import org.zalvotix.vault.core.PeerBook
import org.zalvotix.vault.core.PlacesBook
import org.zalvotix.vault.core.Probe
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.TcpSyncServer

class VaultModel(
    private val iterations: Int,
    private val link: ZalvoTixLink?,
    private val connectorStore: FileConnectorStore,
    private val loginBook: LoginBook,
    private val placesBook: PlacesBook,
    private val peerBook: PeerBook,
) {

    private val servers: SnapshotStateList<ServerView> = mutableStateListOf()
    /**
     * Holds the server chosen by connect until finishAdd stores it or the session locks.
     */
    private var pendingServer: ServerView? = null
    /**
     * A vault password that already opened the vault while no keyring existed, kept so
     * mainPassword can finish the add with it.
     */
    private var pendingPassword: String? = null

    /** Live changeover: server id to its state. */
    private val changeStates: SnapshotStateMap<String, ChangeState> = mutableStateMapOf()
    /**
     * The keyring password of this session, needed to re-save the login book; null before unlock
     * and after lock.
     */
    private var mainPw: String? = null
    private var tcp: TcpSyncServer? = null
    private val linkServers = mutableStateListOf<VaultLinkServer>()
    /** The machine linked at the start. */
    var linkPick: VaultLinkServer? = null
    private val gate = ControlGate()
    private val cliGrants = CliGrants()
    private var listedFor: Keyring? = null
    private val accessOf = HashMap<String, ServerAccess>()
    private val keptStatus: SnapshotStateMap<String, KeptStatus> = mutableStateMapOf()
    /**
     * Volatile so a write from one thread is seen by reads on another.
     */
    @Volatile
    private var keepDirty = true
    private var fetched: String? = null
    private var fetchedFrom: VaultLinkServer? = null
    var triedAddresses: List<String> by mutableStateOf(emptyList())
    private var recoveryCommit: (() -> Unit)? = null
    private var recoveryOffered = false

    /** The pinned login for a server, else one taken from the matching linked machine and saved. */
    private fun pinnedFor(v: ServerView): LoginBook.Pinned? {
        // An existing pin is returned without asking the link at all.
        loginBook.pinned[v.conn.id]?.let { return it }
        val host = hostOf(v.conn.addresses.first())
        // A failing link lookup is treated like having no link: no pin is returned.
        val list = try {
            link?.servers()
        } catch (e: Exception) {
            null
        } ?: return null
        // Only the server's first address is compared, against the machine's host, its vault
        // address, or a matching name.
        val m = list.firstOrNull {
            it.address == host || it.name == v.conn.name || vaultAddress(it) == v.conn.addresses.first()
        } ?: return null
        val keys = HostKeys.normalise(m.hostKeys)
        // When normalised host keys come out empty, nothing is pinned or saved.
        if (keys.isEmpty()) return null
        return LoginBook.Pinned(m.port, m.user, keys).also {
            loginBook.pinned[v.conn.id] = it
            // The pin is written to disk only when the keyring password is known; otherwise it
            // stays in memory.
            mainPw?.let { mp -> loginBook.save(mp) }
        }
    }

    /** The full add flow. From the start screen, step by step. */
    fun connect() = io {
        setStart(Start.Connecting)
        // The picked link's email, only when it is a member vault at the typed address.
        val pick = linkPick
        // Any other pick, or no pick, gives the fixed fallback email.
        val linkEmail = pick?.let { l ->
            if (isMemberVault(l) && vaultAddress(l) == normalise(formAddress)) l else null
        }?.let { emailFor(it) } ?: "vault@elberia.invalid"
        // Every address to try, with the cert pins the links give.
        val linked = linkServers.toList()
        val pins = linked.mapNotNull { l -> vaultAddress(l)?.let { it to l.vaultCertSha256 } }
        val tried = mutableListOf<String>()
        var chosen: ServerView? = null
        var probed = Probe.UNREACHABLE
        // The first candidate is kept as a fallback even when unreachable, and the first reachable
        // one wins and ends the loop. For candidates A and B, with A unreachable and B giving
        // NO_VAULT, B is chosen with NO_VAULT. If both are unreachable, A is chosen and the
        // Unreachable screen shows.
        for (cand in addressCandidates(formAddress, pins)) {
            tried += cand
            // The matching link supplies the pin.
            val matched = linked.firstOrNull { vaultAddress(it) == cand }
            // An empty pin when no linked machine serves this candidate address.
            val pin = matched?.vaultCertSha256 ?: ""
            // Each candidate gets a fresh id from the first 8 characters of a random UUID.
            val cfg = ServerConfig(
                id = "s-" + UUID.randomUUID().toString().take(8),
                name = formName.ifBlank { hostOf(formAddress) },
                address = cand,
                email = linkEmail,
                certSha256 = pin,
            )
            val v = ServerView(
                ConnServer(
                    id = cfg.id,
                    name = cfg.name,
                    addresses = listOf(cfg.address),
                    email = cfg.email,
                    certSha256 = pin,
                ),
                vaultFor(cfg),
            )
            val p = v.vault.probe()
            if (chosen == null) { chosen = v; probed = p }
            if (p != Probe.UNREACHABLE) { chosen = v; probed = p; break }
        }

        triedAddresses = tried
        // chosen is null only when there were no candidates; the start state then stays
        // Connecting.
        val v = chosen ?: return@io
        pendingServer = v
        pendingCreate = false
        when (probed) {
            Probe.FOUND -> { typeVaultPassword = false; setStart(Start.Found) }
            // No keyring yet: its password is chosen first. Otherwise the vault is
            // created with a strong generated password.
            Probe.NO_VAULT -> {
                // pendingCreate marks that mainPassword must create the vault with a generated
                // password once the keyring exists.
                if (keyring == null) { pendingCreate = true; setStart(Start.MainPassword) }
                else { setStart(Start.Creating); useServerPassword(Passwords.strong(), create = true) }
            }
            Probe.UNREACHABLE -> setStart(Start.Unreachable)
        }
    }

    /** Continue with the typed or generated vault password. */
    fun serverPassword(password: String, create: Boolean) = io {
        useServerPassword(password, create)
    }

    private fun useServerPassword(password: String, create: Boolean) {
        // Returns quietly when no server is pending, for example after lock.
        val v = pendingServer ?: return
        pendingCreate = false
        // Creation passes the picked link's id; otherwise the vault is simply opened with the
        // password.
        val r = if (create) createInvited(v, password, linkPick?.id) else v.vault.open(password)
        when (r) {
            is Open.Online, is Open.Offline -> {
                // Stored before the keyring check so mainPassword can reuse it.
                pendingPassword = password
                // Without a keyring, its password is asked for first.
                if (keyring == null) setStart(Start.MainPassword) else finishAdd(v, password)
            }
            Open.WrongPassword -> setLockedError("That isn't the vault password.")
            is Open.WrongOnCopy -> setLockedError(
                "The copy on ${r.name} can be a few minutes behind, so it may still want the " +
                    "previous password.",
            )
            Open.NotInvited -> setStart(Start.NotInvited)
            Open.Unreachable -> setStart(Start.Unreachable)
            is Open.NeedsCode, Open.WrongCode -> setLockedError(
                "This account asks for a two-step code. Add the server, then type the code on its page.")
            is Open.Refused -> setLockedError(r.message)
        }
    }

    fun mainPassword(main: String) = io {
        val v = pendingServer ?: return@io
        // Proceeds only if a password already opened the vault or a creation is pending.
        if (pendingPassword == null && !pendingCreate) return@io
        // The keyring is created with the iterations given to the model.
        val k = Keyring.create(connectorStore, main, iterations)
        mainPw = main; keyring = k; setUpDevices(k, main)
        val pw = pendingPassword
        if (pw != null) finishAdd(v, pw)
        else { setStart(Start.Creating); useServerPassword(Passwords.strong(), create = true) }
    }

    private fun finishAdd(v: ServerView, password: String) {
        val conn = ConnServer(
            id = v.conn.id,
            name = v.conn.name,
            addresses = v.conn.addresses,
            email = v.conn.email,
            certSha256 = v.conn.certSha256,
            password = password,
            linkId = linkPick?.id,
            serverId = linkPick?.serverId?.ifBlank { null },
        )
        // Callers reach this only with a keyring set: useServerPassword checks it and mainPassword
        // creates it first.
        keyring!!.put(conn)
        val sv = ServerView(conn, v.vault)
        // The server is listed and its order saved before it is marked opened and waiting keys are
        // moved to it.
        servers += sv; saveOrder(); apply(sv, Access.Opened(false, null)); moveWaitingKeys(sv)
        // Pin the linked machine's host keys for the new server.
        linkPick?.let { p ->
            val keys = HostKeys.normalise(p.hostKeys)
            // The linked machine's keys replace any pin already held for this server id.
            if (keys.isNotEmpty()) {
                loginBook.pinned[conn.id] = LoginBook.Pinned(p.port, p.user, keys)
                mainPw?.let { loginBook.save(it) }
            }
        }
        // The pick and pending state are cleared so the next add starts fresh from the form.
        linkPick = null
        pendingServer = null; pendingPassword = null; setLockedError(null)
        setStart(Start.Form)
        formName = ""; formAddress = ""
        setScreen(Screen.Home)
    }

    /** Ends the keyring session and drops what it held. */
    fun lock() {
        // The machines and CLI grants belong to this keyring, so they end here.
        machines.lock()
        cliGrants.clear()
        // The recovery state ends here too.
        recoveryAuto = false
        recoveryCommit = null
        recoveryOffered = false
        setSearchOpen(false)
        setSearchQuery("")
        // Pending approvals end, and an open ask is answered no.
        gate.clear()
        // Completing the ask with false releases whatever is awaiting the answer.
        controlAsk?.answer?.complete(false); controlAsk = null
        // Detach the change listener before dropping the keyring.
        keyring?.onChange = null
        // Close the sync server before dropping the keyring.
        tcp?.close(); tcp = null
        keyring = null; mainPw = null
        keptStatus.clear(); setKeepWeak(false); keepDirty = true
        // The fetched recovery key ends with the session.
        fetched = null; fetchedFrom = null; setRecoveryKey(null)
        // accessOf and listedFor are cleared with the list so the next keyring rebuilds them.
        servers.clear(); accessOf.clear()
        listedFor = null
        setScreen(Screen.Locked)
    }

    fun changeMain(new: String) = io {
        // The books are re-saved under the new password even if no keyring is open.
        keyring?.changeMain(new); mainPw = new
        loginBook.save(new)
        // Re-seal the peer book under the new password.
        peerBook.save(new)
        placesBook.save(new, true)
        // hadPin is read before dropPin so the notice can ask for the PIN again.
        val hadPin = pinOn; dropPin(); dropPassSeal()
        setNotice("Keyring password changed." + if (hadPin) " Set your PIN again in Settings." else "")
        setScreen(Screen.Settings)
    }

    fun changeServerPassword(v: ServerView, new: String) = io {
        val k = keyring ?: return@io
        // A single-server change through ChangeAll, building vaults for the current keyring.
        val st = ChangeAll(k, { s -> vaultFor(k, s) }).changeOne(v.conn.id, new)
        v.setNote(when (st) {
            ChangeState.CHANGED -> "Changed. The ElbeRia Keyring has the new one."
            ChangeState.WAITING -> "Waiting: it is changed when the server answers."
            else -> "Not changed. The old password stays."
        })
        // The connection is reloaded before refreshing so the view uses the stored password.
        reloadConn(v); refresh(v)
        setScreen(Screen.Server(v.conn.id))
    }

    fun changeAll(strong: Boolean, own: Map<String, String>) = io {
        val k = keyring ?: return@io
        setChangeView(ChangeView.RUNNING)
        changeStates.clear()
        // Only placed, non-separate servers with a stored password are marked PENDING up front.
        k.servers.filter { !it.unplaced && !it.separate && it.password != null }
            .forEach { changeStates[it.id] = ChangeState.PENDING }
        // The callback updates changeStates live as each server finishes.
        val rep = ChangeAll(
            k,
            { s -> vaultFor(k, s) },
            { id, st -> changeStates[id] = st },
        ).run { s -> if (strong) Passwords.strong() else own[s.id] }
        setChangeLine(rep.line)
        setChangeView(ChangeView.DONE)
        // The server list is reloaded from the keyring after the run so it shows the new
        // passwords.
        loadServers(k)
    }

}
