package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.text.Charsets
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.ConnectorProblem
import org.zalvotix.vault.core.EntryPick
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.KeyringKeeper
import org.zalvotix.vault.core.Move
import org.zalvotix.vault.core.OnePass
import org.zalvotix.vault.core.Sealed
import org.zalvotix.vault.core.ServerAccess

class VaultModel(
    private val inline: Boolean,
    private val iterations: Int,
    private val deviceName: String,
    // The ZalvoTix link, or null when there is none.
    private val link: ZalvoTixLink?,
    private val mono: () -> Long,
    private val background: ((() -> Unit) -> Unit)?,
    private val connectorStore: FileConnectorStore,
    // The password of the open Keyring, kept in memory.
    private var mainPw: String?,
    // The servers from the platform, as they arrived.
    private val linkServers: SnapshotStateList<VaultLinkServer>,
    private val activity: SnapshotStateList<String>,
    // Read from background threads, hence volatile.
    @Volatile private var openedByCaller: Boolean,
    private val autoLock: AutoLock,
    private val pinIterations: Int,
    private val healTried: HashMap<String, Long>,
    private var asidesHealed: Boolean,
    private val repickTried: HashMap<String, Long>,
    private val idOnlyState: MutableState<Boolean>,
    private val canGoBackState: MutableState<Boolean>,
    private val moveNoteState: MutableState<String?>,
) {

    // Whether the open Keyring holds only an id for each vault.
    var idOnly by idOnlyState
        private set

    // Whether the open Keyring was moved to ids only and can be moved back.
    var canGoBack by canGoBackState
        private set

    // The note about the last Keyring move, or null when there is none.
    var moveNote by moveNoteState

    // Close whatever is open one step and say whether something closed.
    fun back(): Boolean {
        // Returning false tells the caller that nothing was open to close.
        when (val s = screen) {
            is Screen.Home, is Screen.Locked -> return false
            is Screen.AddServer -> {
                // The add-server form is reset so that opening it again starts from the plain
                // form.
                start = Start.Form
                moreOptions = false
                go(Screen.Home)
            }
            is Screen.ChangeServer, is Screen.Item -> go(
                Screen.Server(if (s is Screen.ChangeServer) s.id else (s as Screen.Item).id)
            )
            is Screen.Folders -> go(Screen.Server(s.id))
            is Screen.AddMachine -> {
                // The half-made machine is dropped along with the screen.
                machines.add = null
                go(Screen.Server(s.id))
            }
            is SharingScreen -> go(Screen.Server(s.id))
            is ShareScreen -> go(SharingScreen(s.id))
            is Screen.EditItem -> {
                // Back to the edited item, or to its server when there is no item.
                go(if (s.itemId != null) Screen.Item(s.id, s.itemId) else Screen.Server(s.id))
            }
            is Screen.Settings -> closeSettings()
            is Screen.OpenFile -> {
                // With no Keyring open, this goes to Locked only when a connector file exists to
                // unlock.
                go(
                    if (keyring != null) Screen.Copies
                    else if (hasConnectorFile) Screen.Locked else Screen.Home
                )
            }
            is Screen.RecoveryKey -> {
                // While the key is offered automatically, this screen stays open.
                if (!recoveryAuto) {
                    setRecoveryKey(null)
                    go(if (keyring != null) Screen.Settings else Screen.Home)
                }
            }
            is Screen.ChangeAll, is Screen.ChangeMain, is Screen.Copies,
            is Screen.OtherDevices, is Screen.BackupServer, is Screen.AutoLock,
            is Screen.Pin, is Screen.AllowedApps, is Screen.NeverSites -> go(Screen.Settings)
            else -> go(Screen.Home)
        }
        return true
    }

    // Unlock on a background thread. The typed text is tried as the Keyring password,
    // then as a Keyring code, then as the key to the password sealed on this device.
    fun unlock(main: String) {
        io {
            val t0 = System.nanoTime(); val d0 = Sealed.derivations.get()
            val (k, problem) = Keyring.open(connectorStore, main, iterations)
            stepLog("unlock: Keyring opened", t0, d0)
            if (k == null) {
                // Damage before any guessing about passwords.
                if (problem == ConnectorProblem.DAMAGED) {
                    lockedError = null
                    connectorDamaged = true
                    return@io
                }
                // Second try: the typed text read as a Keyring code.
                val code = OnePass.code(main)
                // When the text is already in code form, the first open tried it, so the costly
                // open is not repeated.
                if (code != null && code != main) {
                    val (k2, p2) = Keyring.open(connectorStore, code, iterations)
                    if (k2 != null) {
                        afterOpen(k2, code)
                        offerPassword()
                        return@io
                    }
                    if (p2 == ConnectorProblem.DAMAGED) {
                        lockedError = null
                        connectorDamaged = true
                        return@io
                    }
                }
                // Third try: the Keyring password sealed on this device under the typed one.
                val sealedPass = readPassSeal()
                if (sealedPass != null) {
                    val inner = Sealed.open("lvpass", sealedPass, main, pinIterations).plain
                        ?.toString(Charsets.UTF_8)
                    if (inner != null) {
                        val (k3, p3) = Keyring.open(connectorStore, inner, iterations)
                        if (k3 != null) {
                            afterOpen(k3, inner)
                            return@io
                        }
                        if (p3 == ConnectorProblem.DAMAGED) {
                            lockedError = null
                            connectorDamaged = true
                            return@io
                        }
                        // A seal that opens but whose password no longer opens the Keyring
                        // is stale, so it is dropped.
                        dropPassSeal()
                        lockedError = "Your password no longer opens ElbeRia on this device. Use your recovery code."
                        return@io
                    } else {
                        // The seal stays: it is the wrong input, not a stale seal.
                        lockedError = "That isn't your password or recovery code."
                        return@io
                    }
                }
                lockedError = "That isn't the Keyring password."
                connectorDamaged = false
                return@io
            }
            afterOpen(k, main)
            // Opened with a Keyring code: offer to keep a password.
            if (OnePass.code(main) == main) offerPassword()
        }
    }

    // Everything that follows an opening, whichever password did it. openedByCaller is read
    // first; it decides whether a recovery key is offered.
    private fun afterOpen(k0: Keyring, main: String) {
        // The volatile field is copied once at the start, so the recovery-key decision at the end
        // uses the value at opening even if another thread changes the field during the steps
        // between.
        val openedByCaller = openedByCaller
        lockedError = null
        connectorDamaged = false
        unlockReason = null
        lockedNotice = null
        // Inactivity counts from this moment.
        autoLock.touch()
        // The password is kept before setUpDevices, which is given the same password.
        mainPw = main
        val t0 = System.nanoTime(); val d0 = Sealed.derivations.get()
        keyring = k0
        setUpDevices(k0, main)
        stepLog("unlock: places and doors", t0, d0)
        loadServers(k0)
        stepLog("unlock: servers listed", t0, d0)
        // Home is shown before the steps below, which do not hold up the screen.
        screen = Screen.Home
        stepLog("unlock: Home shown, everything after this runs in the background", t0, d0)
        backToCaller()
        // Reset on every opening, so healKeyring heals from the asides once per unlock.
        asidesHealed = false
        keepSoon()
        refreshLinks()
        // A Keyring opened for a caller gets no recovery key offer.
        if (!openedByCaller) offerRecoveryKey()
    }

    // Put vault passwords back from earlier copies: from the asides once per unlock, and
    // from each owned server's previous copy at most every ten minutes.
    private fun healKeyring() {
        val k = keyring ?: return
        val main = mainPw ?: return
        // Returning here leaves asidesHealed false, so healing from the asides waits for a run
        // that has a link.
        val link = link ?: return
        if (!asidesHealed) {
            asidesHealed = true
            runCatching { k.healFromAsides() }.getOrNull()?.let { announceHealed(k, it) }
        }
        val fromCopies = ArrayList<String>()
        val keeper = KeyringKeeper(k, carrier(link), main)
        // Without a strong enough keeper no previous copies are read, but the asides step above
        // has already run.
        if (!keeper.strongEnough) return
        for (l in ownedServers()) {
            val sid = l.serverId!!
            val now = mono()
            // A server never tried falls back to Long.MIN_VALUE / 2, so now minus it stays a large
            // positive gap and the check never skips it. Long.MIN_VALUE itself would overflow to a
            // negative gap. The window is 10 * 60 * 1000 = 600,000, so mono counts milliseconds:
            // tried at 1,000,000 and now at 1,500,000 gives 500,000, which is skipped.
            if (now - (healTried[sid] ?: (Long.MIN_VALUE / 2)) < 10L * 60L * 1000L) continue
            healTried[sid] = now
            try {
                keeper.previous(sid)?.let { fromCopies += it }
            } catch (e: Exception) {
                // Forgetting the attempt lets a later run try again.
                healTried.remove(sid)
            }
        }
        if (fromCopies.isEmpty()) return
        // A failed heal counts as nothing healed, so announceHealed returns without a note.
        val healedNow = try { k.heal(fromCopies) } catch (e: Exception) { emptyList<ConnServer>() }
        announceHealed(k, healedNow)
    }

    // When several entries claim one server, let EntryPick choose among them by the number
    // of items each one's vault holds. At most one check per server every ten minutes.
    private fun repickEntries() {
        val k = keyring ?: return
        // mapNotNull drops entries with no sid. Only sids claimed by more than one entry are
        // checked.
        for (sid in k.servers.mapNotNull { it.sid }.groupBy { it }.filter { it.value.size > 1 }.keys) {
            val now = mono()
            // Same ten-minute window and overflow-safe default as in healKeyring, kept per server
            // in repickTried.
            if (now - (repickTried[sid] ?: (Long.MIN_VALUE / 2)) < 10L * 60L * 1000L) continue
            repickTried[sid] = now
            val entries = k.entriesWithSid(sid)
            val items = LinkedHashMap<String, Int?>()
            for (c in entries) {
                val r = k.resolve(c)
                // Unplaced entries, and entries whose vault fails to open or throws, count as null
                // items for EntryPick.
                items[c.id] = if (r.unplaced) null else try {
                    val vault = vaultFor(r.config())
                    if (ServerAccess(vault, k).openFromConnector() is Access.Opened) vault.items().size else null
                } catch (e: Exception) { null }
            }
            // The first entry is handed over as the current one. When EntryPick returns null, this
            // server is left as it is.
            val best = EntryPick.choose(entries.first().id, items) ?: continue
            // The list is reloaded and the change logged only when prefer returns true.
            if (k.prefer(best)) {
                KeyLog.info("server $sid: entry $best holds the vault (${items[best]} items), made the entry for it")
                activity.add("Chose the vault that holds your items for a server")
                loadServers(k)
            }
        }
    }

    private fun announceHealed(k: Keyring, healed: List<ConnServer>) {
        if (healed.isEmpty()) return
        for (c in healed) {
            // A blank entry name falls back to the platform's name for the same sid. When neither
            // gives a name, the note says "A server".
            val name = k.resolve(c).name.ifBlank {
                linkServers.firstOrNull { it.serverId != null && it.serverId == c.sid }?.name
            }
            val who = shownName(name ?: "").ifBlank { "A server" }
            activity.add("$who's vault password was put back from an earlier copy")
            KeyLog.info("entry ${c.id} put back from an earlier copy")
        }
        // Rebuild the list so the repair shows at once.
        loadServers(k)
        learnFromLink(linkServers.toList())
    }

    // Logs the time and the key stretchings since t0 and d0.
    private fun stepLog(what: String, t0: Long, d0: Int) {
        KeyLog.info(
            "$what: ${(System.nanoTime() - t0) / 1_000_000} ms, stretchings ${Sealed.derivations.get() - d0}"
        )
    }

    // Runs work after unlock without letting an exception escape: on the given background
    // runner, inline, or on a daemon thread.
    private fun afterUnlock(work: () -> Unit) {
        // Only Exception is caught, so an Error still escapes the work.
        val safe: () -> Unit = { try { work() } catch (e: Exception) {
            KeyLog.info("unlock: a background step failed (${e.javaClass.simpleName})")
        } }
        val bg = background
        // A given background runner wins over inline. Without either, a daemon thread runs the
        // work, and it does not keep the process alive.
        if (bg != null) bg(safe) else if (inline) safe() else Thread(safe, "elberia-after-unlock").apply { isDaemon = true }.start()
    }

    // A timestamp handed to a Keyring move.
    private fun stamp(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))

    // The move state shown comes from the open Keyring; with none open, nothing is moved.
    private fun moveState() {
        val k = keyring
        idOnly = k?.idOnly ?: false
        // Going back needs both an ids-only Keyring and a recorded movedFrom.
        canGoBack = k != null && k.idOnly && k.movedFrom() != null
    }

    // Move the Keyring soon, unless it was moved back.
    private fun moveSoon() {
        quiet {
            // With "back" recorded, only the shown state is refreshed, and the move does not run
            // again.
            if (setting("keyringmove") == "back") moveState() else runMove()
        }
    }

    // Move the Keyring to ids only, and say what happened.
    private fun runMove() {
        val k = keyring ?: return
        when (val r = k.moveToIdOnly(stamp())) {
            is Move.Moved -> {
                moveNote = "Your Keyring now holds only an id for each vault. Names and addresses stay on this device."
                activity.add("$deviceName moved your Keyring to ids only")
                // "done" is recorded only after a real move. Already and Refused leave the setting
                // as it was.
                putSetting("keyringmove", "done")
                moveState()
                keepSoon()
            }
            is Move.Already -> moveState()
            is Move.Refused -> {
                moveNote = r.why
                moveState()
            }
        }
    }

    // Move the Keyring now, at the user's request.
    fun moveKeyringNow() {
        // "auto" replaces any "back" first, so a later moveSoon moves again instead of only
        // refreshing.
        io { putSetting("keyringmove", "auto"); runMove() }
    }

}
