package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.HostKeys
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig

// Excerpt: this file shows part of the VaultModel class. This part covers making a vault
// from a link server, the link server list and its titles, and probing linked servers.
// Members of the rest of the class that this part uses:
//   var screen: Screen
//   var keyring: Keyring?
//   val start: Start
//   var formName: String
//   var formAddress: String
//   val moreOptions: Boolean
//   val keyringOffer: VaultLinkServer?
//   fun later(work: () -> Unit)
//   private fun moveNoVaultKeys(v: ServerView, appId: String)
//   private fun moveWaitingKeys(v: ServerView)
//   fun io(work: () -> Unit)
//   fun go(s: Screen)
//   private fun saveOrder()
//   private fun setUpDevices(k: Keyring, main: String)
//   private fun vaultFor(cfg: ServerConfig): ServerVault
//   private fun apply(v: ServerView, a: Access)
//   fun refreshLinks()
//   fun getFromServer()
//   private fun autoSetUp()
//   fun connect()
//   fun offerRecoveryKey()
//   private fun probeLinkedFound(a: ProbeLinkedAsk, p: Probe): Found
//   companion object, with normalise(address: String): String
/**
 * The model -- every screen talks to this.
 *
 * Among other things it reads link servers, makes vaults from them and probes them.
 */
class VaultModel(
    private val connectorStore: FileConnectorStore,
    private val iterations: Int,
    private val link: ZalvoTixLink? = null,
    // Probe link servers on the calling thread instead of on the pool.
    private val inline: Boolean = false,
    // A monotonic clock in milliseconds for the probe cooldown and deadline; not the wall clock, which can be set back.
    private val mono: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    private val servers = mutableStateListOf<ServerView>()
    private val loginBook = LoginBook(connectorStore)

    // The main password, kept for saving the login book.
    private var mainPw: String? = null

    // Servers offered by the ZalvoTix link.
    private val linkServers = mutableStateListOf<VaultLinkServer>()
    // What probing each link server's vault found, by link server id.
    private val linkFound = mutableStateMapOf<String, Found>()
    private var autoPicked = false
    // "Use this link server" pick.
    private var linkPick: VaultLinkServer? = null
    // App activity log.
    private val activity = mutableStateListOf<String>()
    // Locks the keyring after it sits idle.
    private val autoLock = AutoLock()
    // Last known access per saved server id.
    private val accessOf = HashMap<String, ServerAccess>()
    // Vaults stored without being opened.
    private val startedVaults = HashSet<String>()
    // Member vaults made in this session.
    private val justMade = HashSet<String>()
    // One shared pool to probe linked vaults in parallel, capped so a burst can't fan out to a thread per vault.
    private val probePool = java.util.concurrent.Executors.newFixedThreadPool(4)
    // Link server ids being probed right now.
    private val probing: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet<String>())
    // When each link server was last probed, in mono milliseconds.
    private val probedAt = HashMap<String, Long>()

    private fun addMade(
        v: ServerView,
        password: String?,
        s: VaultLinkServer,
        replacing: ConnServer? = null,
        opened: Boolean = true
    ) {
        // Without a keyring, nothing is stored.
        val k = keyring ?: return
        // The server id from the link server; falls back to the one being replaced.
        val sid = s.serverId?.takeIf { it.isNotBlank() } ?: replacing?.sid
        val c = ConnServer(
            v.conn.id, v.conn.name, v.conn.addresses, v.conn.email, password,
            linkId = s.id,
            cert = v.conn.cert,
            sid = sid
        )
        // The old row with the same id is dropped first, so the re-added row is never duplicated.
        servers.removeAll { it.conn.id == v.conn.id }
        if (isMemberVault(s)) justMade.add(s.id)   // freshly made member vault
        k.put(c)
        val sv = ServerView(c, v.vault)
        servers.add(sv)
        saveOrder()
        // Any last known access for this id is cleared, so the new state comes only from apply().
        accessOf.remove(c.id)
        if (!opened) {
            // Stored but not opened: it waits for its account.
            startedVaults.add(c.id)
            apply(sv, Access.WaitingForAccount)
            return
        }
        apply(sv, Access.Opened(false, null))
        moveWaitingKeys(sv)   // bring over keys left waiting for this server
        moveNoVaultKeys(sv, s.id)
        // Normalise and pin the link server's host keys, then save the login book.
        val keys = HostKeys.normalise(s.hostKeys)
        if (keys.isNotEmpty()) {
            loginBook.pinned[c.id] =
                LoginBook.Pinned(s.port, s.user, keys)
            // The book is saved only if the main password is known; otherwise the pin stays in
            // memory.
            mainPw?.let { loginBook.save(it) }
        }
        activity.add("Made ${s.name}'s vault")
    }

    /** Creates the keyring from the main password in the background, then opens Home. */
    fun setUpKey(main: String) = io {
        // Once a keyring exists, a repeat call does nothing.
        if (keyring != null) return@io
        val k = Keyring.create(connectorStore, main, iterations)
        mainPw = main
        keyring = k
        setUpDevices(k, main)
        autoLock.touch()
        screen = Screen.Home
        // Load the link servers now so the first screens show them; a failing call is ignored.
        link?.let { l ->
            val proj = try { l.servers() } catch (_: Exception) { null }
            // The list is replaced only when it differs, which avoids needless state changes.
            if (proj != null && proj != linkServers.toList()) { linkServers.clear(); linkServers.addAll(proj) }
        }
        // The link servers are loaded before probing and auto setup, so both of them see the list.
        probeLinked()
        autoSetUp()
        offerRecoveryKey()
    }

    fun loadLinkServers() {
        refreshLinks()
    }

    private fun isMemberVault(s: VaultLinkServer): Boolean = s.memberVault.isNotEmpty()
    private fun emailFor(s: VaultLinkServer): String = s.vaultEmail.ifBlank { "vault@elberia.invalid" }
    private fun accountFor(s: VaultLinkServer): String? =
        s.vaultEmail.ifBlank { s.accountEmail }.trim().lowercase().ifBlank { null }
    // The title kept for a saved vault; a member vault names the server it is on.
    private fun keptTitle(s: VaultLinkServer): String =
        if (isMemberVault(s)) "My vault on ${s.name}" else s.name
    /** The link server's title when offered; a member vault that shares its name with another gets a "Personal" tag. */
    fun linkTitle(s: VaultLinkServer): String {
        // The count includes s itself, and names are compared ignoring case, so more than 1 means
        // another link server shares the name.
        if (isMemberVault(s) && linkServers.count { it.name.equals(s.name, true) } > 1) return "${s.name} · Personal"
        return s.name
    }

    /** "Personal" for a personal row that shares its name with another row, else null. */
    fun nameTag(v: ServerView): String? =
        "Personal".takeIf { v.personal && servers.any { it !== v && it.name.equals(v.name, true) } }

    /** The name a row shows and its sheets read: the name with its tag. */
    fun fullName(v: ServerView): String =
        nameTag(v)?.let { "${v.name} · $it" } ?: v.name

    /** A link server's normalised vault address; null when it offers none. */
    private fun vaultAddress(s: VaultLinkServer): String? = s.vaultUrl.ifBlank { null }?.let { normalise(it) }

    // Probes the vault address of each link server and records what it found. Off the inline path the probes run on
    // the pool and are awaited for at most 1.5 s in all; later answers arrive through later().
    private fun probeLinked() {
        // One reading serves both the cooldown stamp and the deadline.
        val now = mono()
        val due = linkServers.toList().mapNotNull { s ->
            val a = vaultAddress(s) ?: return@mapNotNull null
            // A vault or none is settled; anything else is probed again, at most every 30 s.
            when (linkFound[s.id]) { Found.VAULT, Found.NONE -> return@mapNotNull null; else -> {} }
            if (!inline) {
                if (probing.contains(s.id)) return@mapNotNull null
                // The 30 s cooldown and the in-flight check apply only on the pool path. Inline,
                // every unsettled link server is probed each time.
                val last = probedAt[s.id]; if (last != null && now - last < 30_000) return@mapNotNull null
            }
            ProbeLinkedAsk(
                s,
                vaultFor(ServerConfig(s.id, s.name, a, emailFor(s), certPin = s.vaultCertSha256)),
                isMemberVault(s)
            )
        }
        if (inline) {
            for (a in due) linkFound[a.s.id] = probeLinkedFound(a, a.vault.probe())
            return
        }
        // Marked as probing and stamped before submitting, so a probeLinked() call that overlaps
        // this one skips these ids.
        val jobs = due.map { a ->
            probing.add(a.s.id); probedAt[a.s.id] = now
            // Claimed once, by the waiting thread when the wait times out or by the pool thread when the probe
            // finishes; whoever claims it first decides who records the answer.
            val late = AtomicBoolean(false)
            Triple(a, late, probePool.submit<Found> {
                val r = try {
                    probeLinkedFound(a, a.vault.probe())
                } catch (_: Exception) {
                    Found.NO_ANSWER
                } finally {
                    probing.remove(a.s.id)   // always, so the vault can be probed again
                }
                // Only a probe marked late posts its answer through later(). An answer on time is
                // returned by get() and recorded by the waiting thread instead.
                if (!late.compareAndSet(false, true)) later {
                    // Skip the answer if the link server has left or the answer did not change.
                    if (linkServers.any { it.id == a.s.id } && linkFound[a.s.id] != r) {
                        linkFound[a.s.id] = r
                        // A failure in autoSetUp() here is swallowed so the pool thread still
                        // returns its result.
                        if (r != Found.NO_ANSWER) runCatching { autoSetUp() }
                    }
                }
                r
            })
        }
        val deadline = now + 1_500
        for ((a, late, job) in jobs) {
            val r = try {
                // The wait shares one deadline across all jobs, so the total wait stays near 1.5
                // s. If the first job takes 1,200 ms, the next waits at most 300 ms. Once the
                // deadline has passed, the timeout is 0 and each remaining job is only checked,
                // not awaited.
                job.get((deadline - mono()).coerceAtLeast(0), TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                // Claiming the flag first leaves the answer to the pool thread; if the probe claimed it
                // first, it has finished and its answer is fetched here.
                if (late.compareAndSet(false, true)) null else runCatching { job.get() }.getOrNull()
            } catch (_: Exception) {
                Found.NO_ANSWER
            }
            // A null result means the probe is still running. The entry is left as it was, and the
            // pool thread fills it in later.
            if (r != null) linkFound[a.s.id] = r
        }
    }

    /** Link servers with a vault address that is not yet saved as a vault. */
    val linkReady: List<VaultLinkServer>
        get() = linkServers.filter { l ->
            val a = vaultAddress(l) ?: return@filter false
            // A link server counts as saved when any row holds its vault address or its link id.
            servers.none { v -> v.conn.addresses.contains(a) || v.linkId == l.id }
        }

    /** Picks a link server and connects to it. */
    fun useLinkServer(s: VaultLinkServer) {
        pickLinkServer(s)
        connect()
    }

    // Once, before any keyring exists: opens the add form for a keyring offer, or uses the only ready link server.
    private fun autoPick() {
        // autoPicked is set by either branch, so at most one automatic pick happens.
        if (!autoPicked && keyring == null && !moreOptions && start == Start.Form &&
            (screen is Screen.AddServer || screen == Screen.Home) && keyringOffer != null
        ) {
            autoPicked = true
            getFromServer()
            if (screen !is Screen.AddServer) go(Screen.AddServer(false))
            return
        }
        // This needs exactly one ready link server. With none, or with several, nothing is picked.
        val only = linkReady.singleOrNull() ?: return
        if (!autoPicked && keyring == null && !moreOptions && start == Start.Form &&
            screen is Screen.AddServer && keyringOffer == null
        ) {
            autoPicked = true
            useLinkServer(only)
            return
        }
    }

    /** Fills the add form from a link server. */
    fun pickLinkServer(s: VaultLinkServer) {
        linkPick = s; formName = s.name; formAddress = vaultAddress(s) ?: ("http://" + s.address)
    }
}
