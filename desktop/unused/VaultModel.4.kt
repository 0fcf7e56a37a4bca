/*
 * Holds the vault app's screen state as Compose observable values and runs the weekly backup copy.
 * VaultModel takes its HTTP, SSH, TCP, host key and clock dependencies as constructor functions
 * with defaults, so callers can pass their own. setWeekly and copyNow call weeklyTick, which
 * checks for an unlocked keyring, a saved backup login, the three-hour check window and the due
 * date. It then runs runWeekly on the calling thread or on a daemon thread. runWeekly saves each
 * result through putSetting, and only a checked result moves the "weeklygood" time that later due
 * checks read.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.vault.core.BackupLink
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnectorBackup
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.HostKeyScan
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.PinnedHttp
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.SshjExec
import org.zalvotix.vault.core.TcpTransport
import org.zalvotix.vault.core.UrlHttp
import org.zalvotix.vault.core.WeeklyCopy
import org.zalvotix.vault.core.WeeklyResult

/**
 * With the defaults, idleMs is 600,000 ms, which is ten minutes. quickHttp is computed from http:
 * a UrlHttp gets a fresh UrlHttp(3_000, 4_000), and any other Http is reused as is.
 */
class VaultModel(
    val platform: VaultPlatform,
    http: Http = UrlHttp(),
    val inline: Boolean = false,
    idleMs: Int = 10 * 60_000,
    lockGraceMs: Int = 600_100,
    private val openSsh: (BackupLogin) -> SshjExec = { SshjExec(it) },
    private val openHttp: (BackupLink) -> PinnedHttp = { PinnedHttp(it) },
    private val localPort: Int = 47190,
    private val openTcp: (String, Int) -> TcpTransport = { host, port -> TcpTransport(host, port) },
    val deviceName: String = "This device",
    private val openCopy: (CopyEndpoint) -> PinnedHttp = { PinnedHttp(it) },
    private val hostKeys: (String, Int) -> String? = HostKeyScan::scan,
    private val link: ZalvoTixLink? = null,
    /** Monotonic clock, in milliseconds. */
    private val mono: () -> Long = { System.nanoTime() / 1_000_000L },
    /** Wall clock for the weekly check. */
    private val wall: () -> Long = { System.currentTimeMillis() },
    /** Used for short calls; gets its own timeouts when [http] is a [UrlHttp]. */
    private val quickHttp: Http = if (http is UrlHttp) UrlHttp(3_000, 4_000) else http,
    private val placeSource: PlaceSource = noPlaceSource,
    private val onDone: ((String) -> Unit)? = null,
    private val onLink: Boolean = false,
) {
    // Built on first access. It shares quickHttp and openSsh with this model, and copySource makes
    // a new CopyFolders over the data directory on each call.
    val sharing: SharingModel by lazy {
        SharingModel(
            http = quickHttp,
            placeSource = placeSource,
            openSsh = openSsh,
            copySource = { org.zalvotix.vault.core.CopyFolders(platform.dataDir) },
        )
    }

    // Created on first access over the same data directory as connectorStore.
    val siteIcons: SiteIcons by lazy { SiteIcons(platform.dataDir) }

    /** "this phone" or "this computer", by the device name. */
    val deviceWord: String get() =
        if (deviceName.contains("phone", ignoreCase = true) ||
            deviceName.contains("android", ignoreCase = true) ||
            deviceName.contains("fold", ignoreCase = true)) "this phone" else "this computer"

    private val connectorStore = FileConnectorStore(platform.dataDir)

    var backup: ConnectorBackup? = null

    var screen by mutableStateOf<Screen>(Screen.Loading)
    var keyring by mutableStateOf<Keyring?>(null)

    val servers = mutableStateListOf<ServerView>()

    var busy by mutableStateOf(true)
    var notice by mutableStateOf<String?>(null)
    var start by mutableStateOf(Start.Loading)
    var formName by mutableStateOf("")
    var formAddress by mutableStateOf("")
    var pendingCreate by mutableStateOf(false); private set
    var lockedError by mutableStateOf<String?>(null)

    var connectorDamaged by mutableStateOf(false)
    // Reads the store on every access, so the value reflects the file at that moment and is not
    // cached.
    val hasConnectorFile: Boolean get() = connectorStore.read() != null
    var changeView by mutableStateOf(ChangeView.Off)

    val changeStates = mutableStateMapOf<String, ChangeState>()
    var changeLine by mutableStateOf<String?>(null)
    var copiesMessage by mutableStateOf<String?>(null)

    private val loginBook = LoginBook()
    // Stays null until a password is set. While it is null, weeklyTick returns at once, and it is
    // the value handed to WeeklyCopy.tick.
    private var mainPw: String? = null

    var backupName by mutableStateOf<String?>(null)

    /**
     * The saved backup name, else the first non-blank backup name of a
     * server's vault copy, else a fallback.
     */
    val backupLabel: String get() =
        backupName
            ?: servers.firstNotNullOfOrNull { it.conn.vaultCopy?.backupName?.takeIf(String::isNotBlank) }
            ?: "your backup server"
    private val backupNameFile: File get() = File(platform.dataDir, "backup-name.txt")

    /** When the last backup was made, epoch milliseconds. */
    var backupAt by mutableStateOf(0L)
    private val backupAtFile: File get() = File(platform.dataDir, "backup-last.txt")
    // Stamps the wall clock, not mono. A failed write is swallowed by runCatching, so backupAt in
    // memory can be newer than the file.
    private fun markBackup() {
        backupAt = System.currentTimeMillis()
        runCatching { PrivateFiles.atomic(backupAtFile, backupAt.toString()) }
    }

    // Weekly copies.

    var weeklyOn by mutableStateOf(false); private set
    var weeklyLast by mutableStateOf<WeeklyResult?>(null); private set
    var weeklyBusy by mutableStateOf(false); private set
    /** Last time the check ran, by the monotonic clock. */
    private var weeklyCheckedAt = 0L
    private var weeklyChecked = false
    // Lets only one weekly run happen at a time across threads. The job clears it in its finally
    // block.
    private val weeklyRunning = AtomicBoolean(false)

    fun setWeekly(on: Boolean) {
        weeklyOn = on
        putSetting("weeklycopy", if (on) "on" else "off")
        // Turning it on checks straight away.
        if (on) weeklyTick(now = true)
    }

    // force skips the weeklyOn and due-date checks, but it still needs the keyring, the password
    // and a backup login.
    fun copyNow() = weeklyTick(force = true, now = true)

    /** Starts a weekly copy when one is due, or at once when forced. */
    fun weeklyTick(force: Boolean = false, now: Boolean = false) {
        if (keyring == null || mainPw == null) return
        // Checks at most once every three hours unless asked to run now.
        if (!now && weeklyChecked && mono() - weeklyCheckedAt < 3 * 3_600_000L) return
        // Stamped before the backup-login check, so a tick with no login still uses up the window.
        // For example, a check at mono 0 blocks non-now ticks until 10,800,000 ms.
        weeklyCheckedAt = mono()
        weeklyChecked = true
        if (loginBook.backup == null) return
        if (!force && !weeklyOn) return
        if (!force) {
            val last = setting("weeklygood")?.toLongOrNull() ?: 0L
            if (!WeeklyCopy.due(last, wall())) return
        }
        // A second caller during a run returns here without queuing.
        if (!weeklyRunning.compareAndSet(false, true)) return
        val job = {
            try { runWeekly(force) }
            finally { weeklyBusy = false; weeklyRunning.set(false) }
        }
        // Set before the job starts and cleared in the job's finally, even when runWeekly throws.
        weeklyBusy = true
        // Inline runs it on the calling thread; otherwise on a daemon thread.
        if (inline) job() else Thread(job, "elberia-weekly-copy").apply { isDaemon = true }.start()
    }

    private fun runWeekly(force: Boolean) {
        val login = loginBook.backup ?: return
        // Waits until every vault in the keyring has been opened.
        val ring = keyring
        // Compares vault entries in the keyring with loaded servers. For example, 3 in the keyring
        // and 2 loaded means it returns. A forced run also records a message result, but it never
        // touches "weeklygood".
        val opening = ring?.data?.servers?.size ?: 0
        if (opening > servers.size) {
            if (force) {
                val why = "Your vaults are still opening. Try again in a moment."
                val result = WeeklyResult(wall(), 0, why)
                weeklyLast = result
                putSetting("weeklylast", result.encode())
            }
            return
        }
        // Gets the last good time and the current wall time. A null result ends the run with
        // nothing recorded.
        val result = WeeklyCopy.tick(mainPw, weeklyOn, setting("weeklygood")?.toLongOrNull() ?: 0L, wall(), force) { pw ->
            WeeklyCopy(openSsh(login)).run(pw)
        } ?: return
        weeklyLast = result
        putSetting("weeklylast", result.encode())
        // Only a checked result moves the last good date.
        if (result.checked) putSetting("weeklygood", result.atMs.toString())
    }

    // Plain observable flags that start false, so Compose recomposes whenever they are set.
    var replacingBackup by mutableStateOf(false)

    var backupPending by mutableStateOf(false)
}
