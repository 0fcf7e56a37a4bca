package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.util.UUID
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.ConnectorBackup
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.Open
import org.zalvotix.vault.core.Passwords
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.SshConnectorBackup

/** The whole app state + the link to the core. Screens read from here. */
class VaultModel(
    private val platform: VaultPlatform,
    private val accountIterations: Int,
    val deviceName: String,
    private val link: ZalvoTixLink?,
    private val mono: () -> Long,
) {

    var backup: ConnectorBackup? = null

    val servers: SnapshotStateList<ServerView> = mutableStateListOf()

    private val loginBook: LoginBook

    private var mainPw: String? = null

    /** When the backup name was last asked of the linked app. */
    private var backupNameAt: Long = 0L

    private val linkServers: SnapshotStateList<VaultLinkServer> = mutableStateListOf()

    private val linkFound: SnapshotStateMap<String, Found> = mutableStateMapOf()

    /** Why auto set-up couldn't make a server's vault, by link server id. */
    private val autoProblem: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** How many times auto set-up has tried each server lately, and
     *  when — so a failure isn't retried instantly, forever. Reset
     *  when it goes through. */
    private val autoSetUpTries = HashMap<String, Int>()

    /** Link servers whose vault this session has just started making. */
    private val justMade = HashSet<String>()

    /** When each server was last attempted. */
    private val autoSetUpAt = HashMap<String, Long>()

    private var autoBackupTries: Int = 0
    private var autoBackupAt: Long = 0L

    /** Why the backup couldn't be set up on its own, shown to the user. */
    var autoBackupProblem by mutableStateOf<String?>(null)

    private var backupCheckAt: Long = 0L
    private var reportKeyAt: Long = 0L

    private fun autoSetUp() {
        val k = keyring ?: return
        // Auto set-up follows the link's own flag.
        if (link != null && !link!!.autoVaults) return
        val now = mono()
        // A server stays excluded from resetMembers only while it is still not found. Once found
        // again, its entry here is dropped.
        justMade.removeAll { id -> linkFound[id] != Found.NONE }
        val ready = linkReady
        val resetMembers = linkServers.filter { isMemberVault(it) && it.vaultEmail.isNotBlank() && vaultAddress(it) != null && it !in ready && it.id !in justMade }
        for (s in ready + resetMembers) {
            if (linkFound[s.id] != Found.NONE) continue
            val tries = autoSetUpTries[s.id] ?: 0
            // A problem already shown waits for the user to try again.
            if (s.id in autoProblem && tries == 0) continue
            if (tries > 0 && now - (autoSetUpAt[s.id] ?: 0L) < autoSetUpWait(tries)) continue
            val address = vaultAddress(s) ?: continue
            if (!mayMake(k, s)) continue
            // A member vault can't be set up without an email.
            if (isMemberVault(s) && s.vaultEmail.isBlank()) continue
            // A member vault that was reset keeps the old entry's id,
            // and its old copy is forgotten.
            val previous = if (isMemberVault(s)) entriesOf(k, s).firstOrNull() else null
            // A new id is "s-" followed by the first 8 characters of a random UUID.
            val id = previous?.id ?: ("s-" + UUID.randomUUID().toString().take(8))
            val cfg = ServerConfig(
                id = id,
                name = keptTitle(s),
                address = address,
                email = emailFor(s),
                certSha256 = s.vaultCertSha256,
            )
            val v = ServerView(
                conn = ConnServer(cfg.id, cfg.name, listOf(cfg.address), cfg.email, certSha256 = cfg.certSha256),
                vault = vaultFor(cfg),
            )
            // Done before creating, so the reset vault doesn't reuse the old entry's copy.
            if (previous != null) v.vault.forgetCopy()
            val pw = Passwords.strong()
            // With a pinned certificate the vault is made directly;
            // without one it goes through the invitation.
            var carried = false
            val made = if (s.vaultCertSha256.isNotBlank()) v.vault.create(pw, accountIterations)
                       else createInvited(v, pw, s.id) { carried = true }
            // The invitation was carried but the vault isn't open yet:
            // the server is still making it.
            if (isMemberVault(s) && carried && made !is Open.Online && made !is Open.Offline) {
                KeyLog.info("auto set-up started a vault for server ${s.serverId ?: s.id}: the server is making it${if (previous != null) " (the owner reset the old one)" else ""}")
                addMade(v, pw, s, previous, opened = false)
                autoSetUpTries -= s.id
                autoProblem -= s.id
                continue
            }
            when {
                made is Open.Online || made is Open.Offline -> {
                    KeyLog.info("auto set-up made a vault for server ${s.serverId ?: s.id}${if (previous != null) " (the owner reset the old one)" else ""}")
                    addMade(v, pw, s, previous)
                    autoSetUpTries -= s.id
                    autoProblem -= s.id
                }
                made == Open.NotInvited -> {
                    // With a pinned certificate no problem is recorded and no try is counted, so
                    // the next pass tries again at once.
                    if (s.vaultCertSha256.isBlank()) {
                        autoProblem[s.id] = "It wasn't let in. Tap to try again."
                    }
                }
                made == Open.Unreachable -> {
                    // A server that isn't a member vault records nothing here and is tried again
                    // on the next pass.
                    if (isMemberVault(s)) autoProblem[s.id] =
                        "Your vault was started but couldn't be opened yet. Tap to try again."
                }
                // Refusals retry on a backoff; after three the reason is shown.
                made is Open.Refused -> {
                    autoSetUpTries[s.id] = (autoSetUpTries[s.id] ?: 0) + 1
                    autoSetUpAt[s.id] = now
                    // tries is the count before this attempt, so the third refusal shows the
                    // reason. The backoff keeps running because tries is no longer 0.
                    if (tries + 1 >= 3) autoProblem[s.id] = refusalWords(made.message)
                }
                else -> autoProblem[s.id] = "It couldn't be made. Tap to try again."
            }
        }
    }

    /** Creates the vault through the linked app's invitation, or directly
     *  when there is no link to carry it. */
    private fun createInvited(v: ServerView, password: String, linkId: String?, onCarried: () -> Unit = {}): Open {
        val l = link
        if (linkId != null && l != null) {
            var why: String? = null
            val r = v.vault.createVia(password, accountIterations) { signup ->
                val answer = l.carrySignup(linkId, signup)
                if (answer == null) {
                    why = "no-link"
                    ""
                } else {
                    onCarried()
                    answer
                }
            }
            // Only a link that couldn't carry the signup falls back to a direct create. Any other
            // result, failures included, is returned as is.
            if (why != "no-link") return r
        }
        return v.vault.create(password, accountIterations)
    }

    private fun autoBackup() {
        if (keyring == null) return
        val l = link ?: return
        val now = mono()
        refreshBackupName(l)
        reportBackupKey(l)
        // An existing backup is kept unless it was refused. A refused one is dropped only once its
        // backoff has passed.
        if (backupName != null || loginBook.backup != null) {
            if (!backupRefused()) return
            if (autoBackupTries > 0 && now - autoBackupAt < autoCopyWait(autoBackupTries)) return
            dropBackup()
        }
        if (autoBackupTries > 0 && now - autoBackupAt < autoCopyWait(autoBackupTries)) return
        // The try is counted before asking, so a failed offer backs off as well.
        autoBackupTries++
        autoBackupAt = now
        val offer = try {
            l.backupOffer()
        } catch (e: Exception) {
            BackupOffer(null, e.message ?: "The ZalvoTix app didn't answer.")
        }
        val got = offer.link
        if (got == null) {
            // "no-link" is a marker from the link and is never shown to the user.
            if (offer.name != "no-link") autoBackupProblem = offer.name
            return
        }
        val source = offer.source?.takeIf { it.isNotBlank() } ?: formSource.takeIf { it.isNotBlank() }
        val name = offer.deviceName?.takeIf { it.isNotBlank() } ?: deviceName
        pairBackup(got, source, name)
        // Stamped so refreshBackupName doesn't ask again for a day right after pairing.
        backupNameAt = mono()
        learnBackupName(offer.name)
        reportBackupKey(l)
    }

    fun retryBackup() {
        io {
            // A failed push leaves the backup marked pending.
            keyring?.let { backupPending = !it.pushBackup() }
        }
    }

    /** Whether the backup connector was turned away; a pending backup is
     *  pushed again at most every five minutes meanwhile. */
    private fun backupRefused(): Boolean {
        val b = backup as? SshConnectorBackup ?: return false
        // 300,000 ms is five minutes.
        if (!b.refused && backupPending && mono() - backupCheckAt >= 300_000L) {
            backupCheckAt = mono()
            keyring?.let { backupPending = !it.pushBackup() }
        }
        return b.refused
    }

    private fun dropBackup() {
        loginBook.backup = null
        // The login book is saved only while the main password is known.
        mainPw?.let { loginBook.save(it) }
        backup = null
        keyring?.backup = null
        backupName = null
        backupPending = false
        backupAt = 0L
        replacingBackup = false
        backupMessage = null
        // Failed deletes are ignored so the drop still completes.
        runCatching {
            backupAtFile.delete()
            backupNameFile.delete()
            // With this file gone, the next backup login's key is reported again.
            reportedKeyFile.delete()
        }
    }

    /** Takes the backup's name from the linked app and puts it on the
     *  copies that have no id yet. */
    private fun learnBackupName(n: String?) {
        val name = n?.trim() ?: ""
        val k = keyring
        // A blank name, no known backup name, or no keyring changes nothing.
        if (name.isEmpty() || backupName == null || k == null) return
        if (name != backupName) {
            backupName = name
            runCatching { PrivateFiles.atomic(backupNameFile, name) }
        }
        for (c in k.servers.toList()) {
            // Skips servers whose unnamed copies already carry this name.
            if (c.copies.none { it.id.isBlank() && it.backupName != name }) continue
            // Copies that already have an id keep their own backup name.
            k.setCopies(c.id, c.copies.map { if (it.id.isBlank()) it.copy(backupName = name) else it })
            servers.firstOrNull { it.conn.id == c.id }?.let {
                it.vault.standbys = k.server(c.id)?.standbysForAccount() ?: emptyList()
                reloadConn(it)
            }
        }
    }

    private val reportedKeyFile: File
        get() = File(platform.dataDir, "backup-key-reported.txt")

    /** Tells the linked app the backup login's public key, once per
     *  device id, asking at most every ten minutes (a day without a link). */
    private fun reportBackupKey(l: ZalvoTixLink) {
        val bl = loginBook.backup ?: return
        if (runCatching { reportedKeyFile.readText().trim() }.getOrNull() == bl.deviceId) return
        if (mono() - reportKeyAt < 600_000L) return
        reportKeyAt = mono()
        // A thrown call counts like any non-null answer other than "no-link", so it is asked again
        // after ten minutes.
        val r = try {
            l.reportOwnKey(bl.publicKey)
        } catch (e: Exception) {
            "no answer"
        }
        // A null answer means the key was taken. Storing the device id stops further reports until
        // a backup login with another id appears.
        if (r == null) {
            runCatching { PrivateFiles.atomic(reportedKeyFile, bl.deviceId) }
        } else if (r == "no-link") {
            // Pushes the next report a day out. A "no-link" answer at time t sets this to t +
            // 86,400,000 − 600,000, so the ten-minute check below holds until t + 86,400,000.
            reportKeyAt = mono() + 86_400_000L - 600_000L
        }
    }

    /** Asks the linked app for the backup's name once a day; a failed
     *  look is tried again in ten minutes. */
    private fun refreshBackupName(l: ZalvoTixLink) {
        // Only asks once a backup name is known and 86,400,000 ms (a day) have passed.
        if (backupName == null || mono() - backupNameAt < 86_400_000L) return
        // Stamped before asking, so a call that throws isn't repeated right away.
        backupNameAt = mono()
        val offer = try {
            l.backupOffer()
        } catch (e: Exception) {
            null
        }
        if (offer == null || offer.link == null) {
            // Backdated so the daily check opens again ten minutes from now: mono() − backupNameAt
            // then equals 86,400,000 − 600,000.
            backupNameAt = mono() - 86_400_000L + 600_000L
            return
        }
        learnBackupName(offer.name)
    }
}
