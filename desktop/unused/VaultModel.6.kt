/*
 * Holds the Compose state for a vault screen and drives locking and unlocking. The main password
 * is held in memory while open and can be sealed two ways: under a PIN (stored on disk or only in
 * memory, with a wrong-try count) and under a server password as a fallback on this device. A
 * first-run path creates the Keyring from a code and starts device setup. It also words the
 * prompts shown when a pending gate item asks to use a saved key. State flows through
 * mutableStateOf fields and settings read and written with setting and putSetting.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.ConnectorProblem
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.OnePass
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.Recovery
import org.zalvotix.vault.core.Sealed

class VaultModel(
    private val platform: VaultPlatform,
    private val link: ZalvoTixLink? = null,
    kdfIterations: Int? = null,
    pinIterations: Int? = null,
) {
    private val inline: Boolean
    private val iterations: Int
    private val pinIterations: Int
    private val connectorStore: FileConnectorStore
    /**
     * The plaintext sealed by turnOnPin and writePassSeal; turnOnPin does nothing while it is
     * null.
     */
    private var mainPw: String? = null
    private val linkServers: SnapshotStateList<VaultLinkServer> = mutableStateListOf()
    private val gate: ControlGate
    private val autoLock: AutoLock
    /**
     * Makes firstKeyring refuse a second concurrent run with "busy"; it is cleared in finally,
     * before the queued io setup has finished.
     */
    private val firstRunning = AtomicBoolean(false)

    /**
     * Locks only when a keyring is open and the timer has expired; the true result lets onResume
     * skip its refresh.
     */
    fun checkAutoLock(): Boolean {
        if (keyring != null && autoLock.expired()) {
            lock()
            val s = AutoLock.words(autoLockMinutes).lowercase(Locale.ROOT)
            setLockedNotice("Locked after $s of no use.")
            return true
        }
        return false
    }

    /**
     * Refreshes only if this call did not just lock, the model is not inline, and a keyring is
     * open.
     */
    fun onResume() {
        if (!checkAutoLock() && !inline && keyring != null) {
            machines.tick()
            freshen(3_000)
        }
    }

    /**
     * When true, the PIN seal and try count live only in memSeal and memTries, so they are gone
     * after a restart.
     */
    var pinAskAfterRestart by mutableStateOf(setting("pinrestart") == "1")
        private set

    // memory-seal mode
    private var memSeal: String? = null

    private var memTries = 0

    private val pinFile get() = File(platform.dataDir, "pin.seal")

    // pin.seal is two lines: the try count, then the device-sealed PIN seal
    private fun readPin(): Pair<String, Int>? {
        if (pinAskAfterRestart) {
            return memSeal?.let { it to memTries }
        }
        val lines = runCatching { pinFile.readLines() }.getOrNull() ?: return null
        if (lines.size < 2) return null
        val seal = platform.unwrapForDevice(lines[1].trim()) ?: return null
        return seal to (lines[0].trim().toIntOrNull() ?: 0)
    }

    /**
     * Memory mode deletes any disk copy so the seal exists in one place only; in file mode a
     * failed write is swallowed.
     */
    private fun writePin(sealWrapped: String, tries: Int) {
        if (pinAskAfterRestart) {
            memSeal = sealWrapped; memTries = tries
            pinFile.delete()
            return
        }
        runCatching {
            PrivateFiles.atomic(pinFile, "$tries\n${platform.wrapForDevice(sealWrapped)}\n")
        }
    }

    private fun dropPin() { memSeal = null; memTries = 0; runCatching { pinFile.delete() }; pinOn = false }

    var pinOn by mutableStateOf(false)
        private set

    var pinError by mutableStateOf<String?>(null)

    /**
     * Checks run in order: length at least 4, then both entries equal; the seal starts with 0
     * wrong tries.
     */
    fun turnOnPin(pin: String, again: String) {
        val main = mainPw ?: return
        if (pin.length < 4) { pinError = "Use at least 4 characters."; return }
        if (pin != again) { pinError = "The two PINs are different."; return }
        io {
            val sealed = Sealed.seal("lvpin", main.toByteArray(Charsets.UTF_8), pin, pinIterations)
            writePin(sealed, 0)
            pinError = null; pinOn = true; setNotice("Unlock with a PIN is on.")
        }
    }

    fun turnOffPin() { dropPin(); pinError = null; setNotice("Unlock with a PIN is off.") }

    // keep the PIN backup across the change
    fun switchPinAskAfterRestart(on: Boolean) {
        val old = readPin()
        pinAskAfterRestart = on
        putSetting("pinrestart", if (on) "1" else "0")
        if (old != null) writePin(old.first, old.second)
        if (on) runCatching { pinFile.delete() }
    }

    /**
     * A missing seal only clears pinOn. Example: stored tries 3, wrong PIN gives t = 4, saved, "1
     * try left"; the next wrong PIN gives t = 5 and drops the PIN. A damaged seal drops it at
     * once.
     */
    fun unlockWithPin(pin: String) {
        io {
            val (sealed, tries) = readPin() ?: run { pinOn = false; return@io }
            val ans = Sealed.open("lvpin", sealed, pin, pinIterations)
            val main = ans.plain?.toString(Charsets.UTF_8)
            if (main == null) {
                val t = tries + 1
                if (ans.damaged || t >= 5) {
                    dropPin(); setLockedError(null)
                    setLockedNotice("Too many wrong PINs. Use your Keyring password; you can set a PIN again in Settings.")
                } else {
                    writePin(sealed, t)
                    val left = 5 - t
                    setLockedError("That isn't your PIN. $left ${if (left == 1) "try" else "tries"} left.")
                }
                return@io
            }
            // The PIN opened but the Keyring did not: a damaged connector is flagged and the PIN
            // kept; any other problem drops the PIN.
            val (k, problem) = Keyring.open(connectorStore, main, iterations)
            if (k == null) {
                if (problem == ConnectorProblem.DAMAGED) {
                    setLockedError(null); setConnectorDamaged(true)
                } else { dropPin(); setLockedError(null)
                    setLockedNotice("Your Keyring password changed. Type it once; set your PIN again in Settings.") }
                return@io
            }
            // The try count is reset only after the Keyring opens.
            if (tries != 0) writePin(sealed, 0)
            afterOpen(k, main)
        }
    }

    private val passFile get() = File(platform.dataDir, "password.seal")

    // password fallback, this device
    private fun readPassSeal(): String? =
        runCatching { platform.unwrapForDevice(passFile.readText().trim()) }.getOrNull()?.takeIf { it.isNotEmpty() }

    /**
     * Unlike writePin, a failed write is not caught here, so passOn is set only after the write
     * returns.
     */
    private fun writePassSeal(main: String, password: String) {
        val sealed = Sealed.seal("lvpass", main.toByteArray(Charsets.UTF_8), password, pinIterations)
        PrivateFiles.atomic(passFile, platform.wrapForDevice(sealed) + "\n")
        passOn = true
    }

    private fun dropPassSeal() { runCatching { passFile.delete() }; passOn = false }

    var passOn by mutableStateOf(false)
        private set

    var passOffer by mutableStateOf(false)
        private set

    var passError by mutableStateOf<String?>(null)

    // offer to add a fallback, once
    private fun offerPassword() {
        if (!passOn && setting("passoffer") == null) passOffer = true
    }

    /**
     * Length must be 12 to 128 inclusive; an 11-character password sets passError and seals
     * nothing.
     */
    fun usePasswordHere(password: String) {
        io {
            val main = mainPw ?: return@io
            if (password.length >= 12 && password.length <= 128) {
                writePassSeal(main, password)
                passError = null; passOffer = false
                putSetting("passoffer", "done")
                setNotice("You can unlock ElbeRia on this device with your password.")
            } else {
                passError = "Use the password you use for your server (at least 12 characters)."
            }
        }
    }

    /**
     * Takes the first server from keyringOffers, then ownedServers, then linkServers; a blank name
     * gives "your server".
     */
    fun passwordServerName(): String {
        val s = keyringOffers().firstOrNull() ?: ownedServers().firstOrNull() ?: linkServers.firstOrNull()
        return s?.name?.takeIf { it.isNotBlank() } ?: "your server"
    }

    fun skipPasswordOffer() { passOffer = false; putSetting("passoffer", "no") }

    /**
     * Returns null on success or an error word: "unknown" if the code yields no main password,
     * "busy", or "has-keyring". The value from the code is the main password, and Recovery.parse
     * is expected to accept it.
     */
    fun firstKeyring(password: String, code: String): String? {
        val main = OnePass.code(code) ?: return "unknown"
        if (!firstRunning.compareAndSet(false, true)) return "busy"
        try {
            if (hasConnector()) return "has-keyring"
            val k = Keyring.create(connectorStore, main, iterations)
            val rw = Recovery.parse(main)!!
            k.setRecoveryKey(rw)
            // password fallback here too
            writePassSeal(main, password)
            mainPw = main; keyring = k; autoLock.touch()
            val l = link
            io {
                setUpDevices(k, main)
                setScreen(Screen.Home)
                // A failed servers() call leaves linkServers as it is; the list is replaced only
                // when it differs.
                if (l != null) { (try { l.servers() } catch (e: Exception) { null })?.let { fresh ->
                    if (fresh != linkServers.toList()) { linkServers.clear(); linkServers.addAll(fresh) }
                }}
                probeLinked()
                autoSetUp()
            }
            return null
        } finally { firstRunning.set(false) }
    }

    // The name a user reads, for one key kind.
    fun useKeyName(kind: String, subject: String): String {
        if (kind == "web") return subject
        if (kind == "company") return subject
        serverFor(subject)?.name?.takeIf(String::isNotBlank)?.let { return it }
        val view = linkServers.firstOrNull { it.id == subject || it.serverId == subject }
        view?.let { (it.name.orEmpty().ifBlank { it.address.orEmpty() }).takeIf(String::isNotBlank)?.let { n -> return n } }
        return "this server"
    }

    /**
     * "web" has its own sign-in wording; other kinds go through KeyWords.
     */
    fun useKeyTitle(kind: String, subject: String): String =
        if (kind == "web") "Let ZalvoTix sign in to $subject with your saved login?"
        else KeyWords.title(useKeyName(kind, subject))

    fun useKeyBody(kind: String, subject: String, task: String): String =
        KeyWords.body(useKeyName(kind, subject), task) +
            " It is not a password you have to type: ElbeRia passes the saved key to the app and does not show it. You won't be asked again for this server."

    fun pendingTitle(i: GateItem): String = useKeyTitle(i.kind, i.subject)

    fun pendingBody(i: GateItem): String = useKeyBody(i.kind, i.subject, i.task)

    /**
     * The pending item's kind and subject are remembered before gate.allow; with nothing pending
     * only allow and backToCaller run.
     */
    fun allowPending() {
        gate.pending?.let { rememberAllow(it.kind, it.subject) }
        gate.allow(); backToCaller()
    }

    /**
     * A fresh File on each access, like pinFile and passFile.
     */
    private val allowedReadsFile get() = File(platform.dataDir, "allowed-reads.txt")
}
