/*
 * Holds the desktop vault's Compose UI state for taking a Keyring from a server copy and for
 * moving server keys into the user's own account. Server reports from the link fill linkServers,
 * and checkingServers, startState and keyringOffers read them to choose the start screen.
 * checkJoin matches those reports against loaded servers to raise a JoinPrompt. keyringFromServer
 * and keyringFromServerWithRecovery open the sealed copy in fetched, and tookKeyring then installs
 * it and clears the fetch state. joinSubmit runs inside io and sets joinWorking as a busy flag,
 * which checkJoin respects.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.AccountSwitch
import org.zalvotix.vault.core.ConnectorFile
import org.zalvotix.vault.core.ConnectorOpen
import org.zalvotix.vault.core.ConnectorProblem
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.OnePass
import org.zalvotix.vault.core.ServerAccess

class VaultModel(
    private val iterations: Int,
    private val deviceName: String,
    private val link: ZalvoTixLink?,
    private val mono: () -> Long,
    private val connectorStore: FileConnectorStore,
    private val autoLock: AutoLock,
) {

    private val servers = mutableStateListOf<ServerView>()
    /**
     * Set only in tookKeyring, to the password that opened the adopted Keyring.
     */
    private var mainPw: String? = null

    /** Servers reported over the ZalvoTix link. */
    private val linkServers = mutableStateListOf<VaultLinkServer>()
    private val activity = mutableStateListOf<String>()

    /**
     * Caches ServerAccess by connection id. joinSubmit removes an entry whenever a connection's
     * sign-in changes, so that accessFor builds access for the new details.
     */
    private val accessOf = HashMap<String, ServerAccess>()
    /**
     * The sealed copy waiting for a password. Both open methods return without effect while it is
     * null, and tookKeyring clears it together with fetchedFrom.
     */
    private var fetched: String? = null
    private var fetchedFrom: VaultLinkServer? = null

    var joinPrompt by mutableStateOf<JoinPrompt?>(null)
        private set
    var joinError by mutableStateOf<String?>(null)
    var joinWorking by mutableStateOf(false)
        private set

    /**
     * Link server ids the user deferred with joinNotNow. checkJoin skips them for as long as this
     * model lives.
     */
    private val joinLater = HashSet<String>()
    var joinNotice by mutableStateOf<String?>(null)

    /** Servers the phone could not sign in to on its own, and the reason. */
    val autoProblem = mutableStateMapOf<String, String>()
    val closedStrips = mutableStateListOf<String>()
    /**
     * A link server with no entry here counts as seen now. Its age is then zero, so it stays in
     * checkingServers.
     */
    private val firstSeenAt = HashMap<String, Long>()

    class JoinPrompt(val serverId: String, val serverName: String, val email: String)

    enum class StartState { CHECKING, OFFER, JOIN_FIRST, SET_UP }

    /**
     * Always empty once a Keyring is loaded. Otherwise it lists servers that keep this user's
     * Keyring and have a non-blank server id.
     */
    fun keyringOffers(): List<VaultLinkServer> =
        if (keyring != null) emptyList()
        else linkServers.filter { keepsMine(it) && it.keyringKept && !it.serverId.isNullOrBlank() }

    fun keyringFromServer(main: String) {
        io {
            val sealed = fetched ?: return@io
            // The copy is opened first so that a wrong password can be told apart from an
            // unreadable copy before adopt runs.
            when (val o = ConnectorFile(iterations).open(sealed, main)) {
                is ConnectorOpen.Failed -> {
                    lockedError = if (o.why == ConnectorProblem.WRONG_MAIN)
                        "That isn't the Keyring password." else "That copy can't be opened."
                    return@io
                }
                is ConnectorOpen.Ok -> {}
            }
            // Only the first element of adopt's pair is used. A null result gets the same message
            // as an unreadable copy.
            val k = Keyring.adopt(connectorStore, sealed, main, iterations).first
            if (k == null) { lockedError = "That copy can't be opened."; return@io }
            tookKeyring(k, main)
        }
    }

    fun keyringFromServerWithRecovery(recoveryKey: String, newMain: String) {
        io {
            val sealed = fetched ?: return@io
            when (ConnectorFile(iterations).openWithRecovery(sealed, recoveryKey)) {
                is ConnectorOpen.Failed -> {
                    lockedError = "That recovery key doesn't open this Keyring."
                    return@io
                }
                is ConnectorOpen.Ok -> {}
            }
            val k = Keyring.adoptWithRecovery(
                connectorStore, sealed, recoveryKey, newMain, iterations
            ).first
            if (k == null) { lockedError = "That recovery key doesn't open this Keyring."; return@io }
            tookKeyring(k, newMain)
            // After a recovery, the password offer is shown only when OnePass.code returns
            // non-null for the key used.
            if (OnePass.code(recoveryKey) != null) offerPassword()
        }
    }

    /**
     * fetchedFrom is read before it is cleared so that the activity line can name the source
     * server. Devices and link servers are set up before loadServers reads the new Keyring.
     */
    private fun tookKeyring(k: Keyring, main: String) {
        val from = fetchedFrom
        lockedError = null
        mainPw = main
        keyring = k
        fetched = null
        fetchedFrom = null
        fetchRecovery = false
        fetchMessage = null
        autoLock.touch()
        if (forgotServer != null) putSetting("forgot", "")
        setUpDevices(k, main)
        learnFromLink(linkServers.toList())
        loadServers(k)
        start = Start.Form
        screen = Screen.Home
        offerRecoveryKey()
        if (from != null) activity.add("$deviceName took your Keyring from ${from.name}")
        keepSoon()
    }

    private fun checkJoin() {
        val k = keyring
        var ask: JoinPrompt? = joinPrompt
        // The prompt is not recomputed while a join is running, so a submit in progress keeps its
        // prompt.
        if (k != null && !joinWorking) ask = linkServers.toList().firstNotNullOfOrNull { ls ->
            if (ls.joinEmail.isBlank() || ls.id in joinLater) return@firstNotNullOfOrNull null
            val v = servers.firstOrNull { it.linkId == ls.id } ?: return@firstNotNullOfOrNull null
            // Only a server whose connection email equals this fixed address, ignoring case, and
            // whose access is Opened is offered a move.
            if (v.conn.email.equals("vault@elberia.invalid", true)
                && v.access is Access.Opened
            ) JoinPrompt(v.conn.id, v.name, ls.joinEmail) else null
        }
        if (k == null) { joinPrompt = null; return }
        when {
            // The prompt is cleared only when nothing is left to ask and no submit is running.
            ask == null && joinPrompt != null && !joinWorking -> joinPrompt = null
            // The prompt is replaced only when the server differs, so the same prompt object stays
            // visible across checks.
            ask != null && joinPrompt?.serverId != ask.serverId -> joinPrompt = ask
        }
    }

    fun joinNotNow() {
        joinPrompt?.let { p -> joinLater.add(linkServers.firstOrNull { l -> servers.firstOrNull { it.conn.id == p.serverId }?.linkId == l.id }?.id ?: "") }
        joinPrompt = null; joinError = null
        if (screen is Screen.JoinAccount) go(Screen.Home)
    }

    fun joinSubmit(email: String, password: String) = io {
        val p = joinPrompt ?: return@io
        val k = keyring ?: return@io
        val v = serverView(p.serverId) ?: return@io
        joinError = null; joinWorking = true
        try {
            val old = v.conn
            when (val r = AccountSwitch.moveServerItems(v.vault, email, password)) {
                AccountSwitch.Result.WrongPassword ->
                    joinError = "That is not the master password for ${email.trim()}. Nothing was changed. Your server keys are safe in the account ElbeRia uses now."
                is AccountSwitch.Result.Failed ->
                    joinError = "${r.why.trimEnd('.')}. Nothing was changed. Your server keys are safe in the account ElbeRia uses now, so you can try again."
                is AccountSwitch.Result.Moved -> {
                    // The new connection keeps the old id but takes the trimmed email and the new
                    // password, and it is marked unverified.
                    val nc = old.copy(email = email.trim(), password = password, verifiedAt = null, verified = false)
                    v.vault.forgetCopy()
                    k.put(nc)
                    accessOf.remove(old.id)
                    reloadConn(v, vaultFor(nc.config()))
                    val nv = serverView(old.id)
                    val a = nv?.let { accessFor(it).openFromConnector() }
                    // When the new sign-in opens as neither Opened nor Fixed, the old connection
                    // and its access are restored.
                    if (nv == null || (a !is Access.Opened && a !is Access.Fixed)) {
                        // Keep the old entry rather than lose the way in.
                        k.put(old); accessOf.remove(old.id); reloadConn(nv ?: v, vaultFor(old.config()))
                        serverView(old.id)?.let { apply(it, accessFor(it).openFromConnector()) }
                        joinError = "The new sign-in did not open, so ElbeRia went back to the old account. Nothing was lost. You can try again."
                        return@io
                    }
                    apply(nv, a)
                    joinPrompt = null
                    joinNotice = "Everything is in your own account now."
                    activity.add("Moved ${nv.name}'s keys into ${nc.email}")
                    go(Screen.Server(old.id))
                }
            }
        } catch (e: Exception) {
            // Any exception ends here with its message. finally resets joinWorking on every path.
            joinError = "It could not be finished (${e.message ?: "an error"}). Nothing was changed. You can try again."
        } finally { joinWorking = false }
    }

    /**
     * Only this one refusal text is reworded; every other reason is shown unchanged.
     */
    private fun refusalWords(why: String): String =
        if ("hasn't given ZalvoTix this server's key" in why)
            "The ZalvoTix app hasn't signed in to it yet. ElbeRia keeps trying by itself."
        else why

    /** Servers of ours whose Keyring is not yet checked, for up to three minutes
     *  after they were first seen. */
    fun checkingServers(): List<VaultLinkServer> {
        val now = mono()
        return linkServers.filter {
            // Example: a server first seen at 10_000 is checked at 200_000. The difference,
            // 190_000, is not below 180_000, so the server is no longer listed.
            keepsMine(it) && !it.keyringChecked && !it.keyringKept &&
                now - (firstSeenAt[it.id] ?: now) < 180_000L
        }
    }

    /**
     * The order matters. A server still being checked wins over an offer, and JOIN_FIRST is chosen
     * only when no link server keeps this user's Keyring.
     */
    fun startState(): StartState = when {
        checkingServers().isNotEmpty() -> StartState.CHECKING
        keyringOffer != null -> StartState.OFFER
        linkServers.none { keepsMine(it) } -> StartState.JOIN_FIRST
        else -> StartState.SET_UP
    }

    /**
     * Any exception while opening the app is ignored, and nothing is reported to the user.
     */
    fun openZalvoTix() {
        try {
            link?.openApp()
        } catch (e: Exception) {
        }
    }

    // Without a link, vaults are treated as automatic.
    val autoVaults: Boolean
        get() = link?.autoVaults != false
}
