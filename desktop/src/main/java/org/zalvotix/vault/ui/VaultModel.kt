package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.ssh.KeyComment
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.admin.web.WebMatch
import org.zalvotix.vault.core.ACCOUNT_ITERATIONS
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.AccountSwitch
import org.zalvotix.vault.core.AppSeen
import org.zalvotix.vault.core.BackupLink
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.BackupPairing
import org.zalvotix.vault.core.BitwardenExport
import org.zalvotix.vault.core.BitwardenImport
import org.zalvotix.vault.core.BwCrypto
import org.zalvotix.vault.core.ChangeAll
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.ConnectorBackup
import org.zalvotix.vault.core.ConnectorFile
import org.zalvotix.vault.core.ConnectorOpen
import org.zalvotix.vault.core.ConnectorProblem
import org.zalvotix.vault.core.CopyCheck
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.CopyHealth
import org.zalvotix.vault.core.CopyLine
import org.zalvotix.vault.core.CopyStatusResult.Refused
import org.zalvotix.vault.core.CopyStatusResult.Unreachable
import org.zalvotix.vault.core.CopyStatusResult.Unusable
import org.zalvotix.vault.core.CopyTone
import org.zalvotix.vault.core.DEFAULT_ITERATIONS
import org.zalvotix.vault.core.DeviceKey
import org.zalvotix.vault.core.DeviceKeys
import org.zalvotix.vault.core.DeviceNames
import org.zalvotix.vault.core.DeviceRow
import org.zalvotix.vault.core.Directory
import org.zalvotix.vault.core.EntryPick
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.FileCopyStore
import org.zalvotix.vault.core.GoneWatch
import org.zalvotix.vault.core.HostKeyMismatch
import org.zalvotix.vault.core.HostKeyScan
import org.zalvotix.vault.core.HostKeys
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.ImportResult
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.JoinRequest
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.KeptOutcome
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.KeyringKeeper
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.LinkPick
import org.zalvotix.vault.core.ListedVault
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.Lvault
import org.zalvotix.vault.core.LvaultContents
import org.zalvotix.vault.core.LvaultKdf
import org.zalvotix.vault.core.LvaultKind
import org.zalvotix.vault.core.LvaultOpen
import org.zalvotix.vault.core.Move
import org.zalvotix.vault.core.OnePass
import org.zalvotix.vault.core.Open
import org.zalvotix.vault.core.Passwords
import org.zalvotix.vault.core.PeerBook
import org.zalvotix.vault.core.PinnedHttp
import org.zalvotix.vault.core.PlacesBook
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.Probe
import org.zalvotix.vault.core.PullResult
import org.zalvotix.vault.core.Readiness
import org.zalvotix.vault.core.Recovery
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.SavedCopy
import org.zalvotix.vault.core.SavedServer
import org.zalvotix.vault.core.Sealed
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.ServerDevices
import org.zalvotix.vault.core.ServerRefused
import org.zalvotix.vault.core.ServerVault
import org.zalvotix.vault.core.SidTeacher
import org.zalvotix.vault.core.SshConnectorBackup
import org.zalvotix.vault.core.SshExec
import org.zalvotix.vault.core.SshjExec
import org.zalvotix.vault.core.SyncClient
import org.zalvotix.vault.core.SyncHost
import org.zalvotix.vault.core.SyncOutcome
import org.zalvotix.vault.core.SyncPeer
import org.zalvotix.vault.core.SyncProof
import org.zalvotix.vault.core.SyncTransport
import org.zalvotix.vault.core.SystemNames
import org.zalvotix.vault.core.TcpSyncServer
import org.zalvotix.vault.core.TcpTransport
import org.zalvotix.vault.core.Tidy
import org.zalvotix.vault.core.TidyContext
import org.zalvotix.vault.core.UrlHttp
import org.zalvotix.vault.core.VaultCopyClient
import org.zalvotix.vault.core.VaultItem
import org.zalvotix.vault.core.VaultMaking
import org.zalvotix.vault.core.WeeklyCopy
import org.zalvotix.vault.core.WeeklyResult
import org.zalvotix.vault.core.newest
import org.zalvotix.vault.core.onSamePrivateNetwork
import org.zalvotix.vault.core.syncAll

/** The PIN seal file; it exists only while a PIN is set. */
const val PIN_FILE = "pin.seal"
/** The tag used in the PIN seal. */
const val PIN_TAG = "lvpin"
/** The fewest characters a PIN may have. */
const val PIN_MIN = 4
/** Wrong PIN tries allowed. */
const val PIN_TRIES = 5
/** Key-stretching rounds for a PIN. */
const val PIN_ITERATIONS = 1_000_000

/** File name of the allowed-apps list. */
const val ALLOWED_APPS = "allowed-apps.json"

/** The base wait before a failed backup copy is tried again automatically. */
const val AUTO_COPY_RETRY_MS = 5 * 60_000L
/**
 * Three hours: 3 × 60 × 60,000 ms = 10,800,000 ms.
 */
const val WEEKLY_CHECK_MS = 3 * 60 * 60_000L
const val KEEP_RECHECK_MS = 30 * 60_000L
const val LATE_PULL_MS = 20_000L
const val CHECK_WAIT_MS = 3 * 60_000L
const val FORGOT_ASK_MS = 5 * 60_000L
const val PROBE_WAIT_MS = 1_500L
const val PROBE_THREADS = 4
const val PROBE_AGAIN_MS = 30_000L
const val HEAL_EVERY_MS = 10 * 60_000L
const val KEEP_RETRY_MS = 5 * 60_000L
const val WHERE_EVERY_MS = 60_000L

/** Backup copy retry backoff: after the n-th consecutive failed copy, the earliest next
 *  try is now + autoCopyWait(n). */
fun autoCopyWait(tries: Int): Long = when (tries) {
    0 -> 0L           // no failure, no wait
    1 -> AUTO_COPY_RETRY_MS       // five minutes
    2 -> 3 * AUTO_COPY_RETRY_MS   // fifteen minutes
    3 -> 12 * AUTO_COPY_RETRY_MS  // an hour
    else -> 72 * AUTO_COPY_RETRY_MS // six hours
}

/** Automatic set-up retry backoff: how long after the n-th consecutive failed try before
 *  the next one may go. */
fun autoSetUpWait(tries: Int): Long = when (tries) {
    0 -> 0L             // no failure, no wait
    1 -> 60_000L                      // a minute
    2 -> AUTO_COPY_RETRY_MS           // five minutes
    3 -> 3 * AUTO_COPY_RETRY_MS       // fifteen minutes
    4 -> 12 * AUTO_COPY_RETRY_MS      // an hour
    else -> 72 * AUTO_COPY_RETRY_MS   // six hours
}

/** How many automatic set-ups may fail quietly. */
const val AUTO_SETUP_QUIET_TRIES = 3

const val NO_LINK = "no-link"
/**
 * One day: 24 × 60 × 60,000 ms = 86,400,000 ms.
 */
const val BACKUP_NAME_REFRESH_MS = 24 * 60 * 60_000L
const val FRESH_ON_SCREEN_MS = 15_000L
const val FRESH_SOON_MS = 3_000L
const val FRESH_OFF_SCREEN_MS = 2 * 60_000L
const val FRESH_BACKOFF_MAX_MS = 5 * 60_000L

/** A place source that never has a place. */
val NoPlaceSource: PlaceSource = object : PlaceSource { override fun where(serverId: String): WhereReply? = null }

/** The prefix stored vault names carry; [shownName] drops it. */
private const val MY_VAULT = "My vault on "

/** The folder value that stands for no folder. */
const val NO_FOLDER = "\u0000none"

/** The name shown for a stored name: the stored name without the [MY_VAULT] prefix. */
fun shownName(stored: String): String = stored.removePrefix(MY_VAULT)

/** Saves a parsed import into [vault]. Items the vault already holds are not added again
 *  (but are filed into the import's folder if they had none); the outcome counts items
 *  added, already present, refiled, and those whose folder could not be resolved. */
fun importInto(vault: ServerVault, r: ImportResult): ImportOutcome {
    // This is a working copy, and items saved during this import are added to it, so later
    // duplicates in the same import match them.
    val have = vault.items().toMutableList()
    var added = 0; var already = 0; var refiled = 0; var noFolder = 0
    val ids = HashMap<String, String?>()           // lowercased import path → folder id, resolved once
    r.items.forEachIndexed { n, incoming ->
        val path = r.folders.getOrElse(n) { "" }    // the import's path, if it bore one
        // Paths are keyed lowercased, so paths differing only in case resolve once. A null result
        // is not kept by getOrPut, so an unresolved path is looked up again each time.
        val fid = if (path.isEmpty()) "" else ids.getOrPut(path.lowercase()) { vault.folderId(path) }.orEmpty()
        // This counts per item, so three items bearing the same unresolved path add three.
        if (path.isNotEmpty() && fid.isEmpty()) noFolder++        // a path we could not resolve
        // A match by content, or by the same non-empty id.
        val match = have.firstOrNull { it.sameContent(incoming) || (it.id == incoming.id && incoming.id.isNotEmpty()) }
        // Otherwise, when the import names a resolved folder, an unfiled item with the
        // same kind, name, username and uri counts as the same item.
        val twin = match ?: if (fid != "") have.firstOrNull {
            // Only unfiled items can be twins, so an item already in a folder is never moved.
            it.folderId.isEmpty() && it.kind == incoming.kind &&
                it.name == incoming.name && it.username == incoming.username && it.uri == incoming.uri
        } else null
        // "already" counts both matches and twins, and "refiled" is a subset of it.
        if (twin != null) { already++
            // File an unfiled item into the import's folder.
            if (fid.isNotEmpty() && twin.folderId.isEmpty()) { vault.save(twin.copy(folderId = fid)); have[have.indexOf(twin)] = twin.copy(folderId = fid); refiled++ }
        }
        else {
            // fid is empty when the import bore no path or the path failed to resolve, so such
            // items land unfiled.
            val placed = incoming.copy(id = "", revision = "", folderId = fid)
            // The vault makes a new item outside any folder, so it is filed in its folder after.
            val saved = vault.save(placed)
            if (fid.isNotEmpty() && saved is Saved.Done) vault.save(saved.item.copy(folderId = fid))
            have.add(placed); added++
        }
    }
    // For example, three items where one is new and two are present, one of them unfiled under a
    // resolved path, give (1, 2, 1, 0).
    return ImportOutcome(added, already, refiled, noFolder)
}

/**
 * The vault app's state and behaviour: state holders, stores, books,
 * executors and lazily created helpers.
 */
class VaultModel(
    val platform: VaultPlatform,
    private val http: Http = UrlHttp(),
    val inline: Boolean = false,
    private val iterations: Int = DEFAULT_ITERATIONS,
    private val accountIterations: Int = ACCOUNT_ITERATIONS,
    private val sshFor: (BackupLogin) -> SshExec = { SshjExec(it) },
    private val pairHttp: (BackupLink) -> Http = { PinnedHttp(it.certSha256) },
    private val syncPort: Int = 47190,
    private val transportFor: (host: String, port: Int) -> SyncTransport = { host, port -> TcpTransport(host, port) },
    val deviceName: String = "This device",
    // Pinned by certificate, with 3 s timeouts.
    private val copyHttp: (CopyEndpoint) -> Http = {
        PinnedHttp(it.certSha256, allowSelfSigned = true, connectTimeoutMs = 3000, readTimeoutMs = 3000)
    },
    private val scanHostKeys: (host: String, port: Int) -> List<String> = { h, p -> HostKeyScan.scan(h, p) },
    private val link: ZalvoTixLink? = null,
    /** Monotonic clock, in milliseconds. */
    private val mono: () -> Long = { System.nanoTime() / 1_000_000L },
    /** Wall clock for the weekly check. */
    private val wall: () -> Long = { System.currentTimeMillis() },
    /** Used for short calls; gets its own timeouts when [http] is a [UrlHttp]. */
    private val probeHttp: Http = if (http is UrlHttp) UrlHttp(3_000, 4_000) else http,
    /** Where a server is when the app doesn't say; kept as [vpnPlaces]. */
    places: PlaceSource = NoPlaceSource,
    /** Runs a job in the background; null when the host gives none. */
    private val background: ((() -> Unit) -> Unit)? = null,
    /** The desktop app, which offers the recovery key on its own. */
    desktop: Boolean = false,
    /** Whether the recovery key is offered as soon as a keyring lacks one. */
    private val autoRecoveryKey: Boolean = desktop,
) {
    private val vpnPlaces: PlaceSource = places

    /** Site logos, created on first use. */
    val siteIcons by lazy { SiteIcons { platform.decodeImage(it) ?: error("not an image") } }
    /** One shared daemon thread for file work. */
    private val worker: ExecutorService = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "elberia-io").apply { isDaemon = true }
    }
    /**
     * Kept under the platform's data directory, like the books below, so everything is kept or
     * removed together with it.
     */
    val connectorStore = FileConnectorStore(File(platform.dataDir, "connector.lvconn"))
    private val copies = FileCopyStore(File(platform.dataDir, "copies"))

    /**
     * Only a starting value, replaced in the init block further down.
     */
    var screen by mutableStateOf<Screen>(Screen.Locked)
        private set

    var keyring by mutableStateOf<Keyring?>(null)
        private set

    val servers = mutableStateListOf<ServerView>()

    var busy by mutableStateOf(false)
        private set

    var notice by mutableStateOf<String?>(null)

    val sharing by lazy { SharingModel(this) }

    var start by mutableStateOf<Start>(Start.Form)
    var formName by mutableStateOf("")
    var formAddress by mutableStateOf("")
    var pendingCreate by mutableStateOf(false)
        private set
    var lockedError by mutableStateOf<String?>(null)

    var connectorDamaged by mutableStateOf(false)
        private set

    var changeView by mutableStateOf(ChangeView.PRE)
    val changeStates = mutableStateMapOf<String, ChangeState>()
    var changeLine by mutableStateOf<String?>(null)
        private set
    var copiesMessage by mutableStateOf<String?>(null)

    val loginBook = LoginBook(File(platform.dataDir, "logins.lvlogins"), iterations)
    val placesBook = PlacesBook(File(platform.dataDir, "places.lvplaces"), iterations)

    val peerBook = PeerBook(File(platform.dataDir, "devices.lvpeers"), iterations)
    val deviceNames = DeviceNames(File(platform.dataDir, "device-names.txt"))

    var backupName by mutableStateOf<String?>(null)
        private set
    /**
     * Half of Long.MIN_VALUE, so a clock reading from 0 up to about 4.6e18 minus this value stays
     * positive without wrapping. With the full minimum, any reading of 0 or more would overflow to
     * a negative difference. The other "At" fields set to this value work the same way.
     */
    var backupNameAt = Long.MIN_VALUE / 2
    var backupAt by mutableStateOf(0L)
        private set

    /** The weekly setting: on unless "weeklycopy" is set to off. */
    var weeklyOn by mutableStateOf(setting("weeklycopy") != "off")
        private set
    /**
     * Decoded from the "weeklylast" setting once at construction.
     */
    var weeklyLast by mutableStateOf(WeeklyResult.decode(setting("weeklylast")))
        private set
    var weeklyBusy by mutableStateOf(false)
        private set
    /**
     * Same halved minimum as backupNameAt.
     */
    var weeklyCheckedAt = Long.MIN_VALUE / 2
    /**
     * An AtomicBoolean rather than Compose state, so threads can test and set it in one step.
     * weeklyBusy is the observable flag for the screen.
     */
    val weeklyRunning = java.util.concurrent.atomic.AtomicBoolean(false)

    var replacingBackup by mutableStateOf(false)
    var backupPending by mutableStateOf(false)
    var backupMessage by mutableStateOf<String?>(null)
    var formLink by mutableStateOf("")
    var formSource by mutableStateOf("")
    var formDevice by mutableStateOf("")

    var joinCode by mutableStateOf<String?>(null)
        private set
    var joinMessage by mutableStateOf<String?>(null)

    val joinRequests = mutableStateListOf<JoinRequest>()
    val peers = mutableStateListOf<PeerView>()

    /**
     * A plain HashMap, not Compose state, so writes here do not redraw the screen. The other plain
     * maps and sets below behave the same way.
     */
    val syncState = HashMap<String, String>()

    val deviceRows = mutableStateMapOf<String, List<DeviceRow>>()
    val deviceMessage = mutableStateMapOf<String, String>()

    val deviceLogin = mutableStateMapOf<String, Boolean>()

    var ownPublic by mutableStateOf("")
        private set

    val linkServers = mutableStateListOf<VaultLinkServer>()
    var linkAnswered by mutableStateOf(false)
        private set

    val linkFound = mutableStateMapOf<String, Found>()

    var moreOptions by mutableStateOf(false)

    var typeVaultPassword by mutableStateOf(false)

    var controlAsk by mutableStateOf<ControlAsk?>(null)

    var editionAsk by mutableStateOf<EditionQuestion?>(null)

    var neverList by mutableStateOf<List<String>>(emptyList())

    var allowedApps by mutableStateOf<List<AllowedApp>>(emptyList())
        private set

    private var unlockWhy by mutableStateOf<String?>(null)

    var focusUnlock by mutableStateOf(0)

    val activity = mutableStateListOf<String>()
    /**
     * A volatile plain field, not Compose state, so a write from any thread is seen by other
     * threads at once.
     */
    @Volatile
    var screenOn = true

    val gate = ControlGate(mono)

    /** Uses the saved minutes, or the platform's default when none are saved. */
    val autoLock = AutoLock(mono, wall, savedMinutes() ?: platform.defaultAutoLockMinutes)
    /**
     * Copied from autoLock once at construction. Later changes to either value do not reach the
     * other.
     */
    var autoLockMinutes by mutableStateOf(autoLock.minutes)
        private set

    var lockedNotice by mutableStateOf<String?>(null)
        private set

    /** From the "pinrestart" setting, falling back to the platform's default. */
    var pinAskAfterRestart by mutableStateOf(
        (setting("pinrestart") ?: if (platform.pinAskAfterRestartByDefault) "1" else "0") == "1"
    )
        private set

    /** Rounds for the pin's key: low counts pass through unchanged, otherwise a fixed count. */
    val pinIterations: Int = if (iterations < 100000) iterations else PIN_ITERATIONS

    /** Whether a pin is saved, kept observable so the screen can show the control. */
    var pinOn by mutableStateOf(false)
        private set
    var pinError by mutableStateOf<String?>(null)

    init {
        // When the pin is to be asked again after a restart, the saved pin is dropped here.
        if (pinAskAfterRestart) {
            runCatching { pinFile.delete() }
        }
        // Read after the delete above, so a dropped pin shows as off. If the delete failed, the
        // pin still counts as on.
        pinOn = readPin() != null
    }

    var passOn by mutableStateOf(false)
        private set

    init {
        // isFile is false for a directory at that path, so only a regular file turns this on.
        passOn = passFile.isFile
    }

    var passOffer by mutableStateOf(false)
        private set

    var passError by mutableStateOf<String?>(null)

    /**
     * Another atomic flag that threads can test and set in one step.
     */
    val firstRunning = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Lazy because it points back at this model. */
    internal val machines by lazy { MachineDesk(this) }

    /**
     * A ConcurrentHashMap, so entries can be added from more than one thread.
     */
    val nameBooks = java.util.concurrent.ConcurrentHashMap<String, FileNameBook>()

    val cliGrants = CliGrants()

    /** Lock for one question at a time. */
    val cliAskLock = Any()

    /**
     * Overrides the Locked default on the screen field. Property initialisers and init blocks run
     * in source order, so this runs after all the stores and settings above.
     */
    init {
        // Locked when a connector file is saved, home otherwise.
        screen = if (hasConnectorFile) Screen.Locked else Screen.Home
    }

    var openType by mutableStateOf<ItemType?>(null)
    var openFolder by mutableStateOf<String?>(null)

    var searchOpen by mutableStateOf(false)
    var searchQuery by mutableStateOf("")

    val healTried = java.util.HashMap<String, Long>()
    private var asidesHealed = false

    val repickTried = java.util.HashMap<String, Long>()

    var idOnly by mutableStateOf(false)
        private set

    var canGoBack by mutableStateOf(false)
        private set

    var moveNote by mutableStateOf<String?>(null)

    /** This device's id, read from device-id.txt, or made and saved there when the file has
     *  no well-formed one. */
    val deviceId: String by lazy {
        val file = File(platform.dataDir, "device-id.txt")
        // A missing or unreadable file gives null and so a new id. trim drops the newline written
        // below. The pattern allows any 36 lowercase hex digits and hyphens in any order, so an
        // uppercase id is replaced.
        runCatching { file.readText().trim() }.getOrNull()
            // Only an id shaped like a UUID is used.
            ?.takeIf { it.matches(Regex("[0-9a-f-]{36}")) }
            ?: java.util.UUID.randomUUID().toString().also {
                // A failed write is ignored. The new id still serves this run, but the next start
                // makes another one.
                runCatching { org.zalvotix.vault.core.PrivateFiles.atomic(file, "$it\n") }
            }
    }

    /**
     * Builds a fresh pinned client from the shared http for each value given.
     */
    val pinnedHttp: (given: String) -> Http = { given ->
        pinnedHttpFor(given)
    }

    var notHere by mutableStateOf(0)
        private set

    val accessOf = HashMap<String, ServerAccess>()
    val memberStateSeen = HashMap<String, String>()
    val startedVaults = HashSet<String>()
    val startedTriedAt = HashMap<String, Long>()
    val refusedOnce = HashSet<String>()
    val retried = HashSet<String>()
    val freshAt = HashMap<String, Long>()
    val freshFails = HashMap<String, Int>()
    /**
     * Atomic flags like this and refreshGate are set outside Compose state. refreshing is the
     * observable counterpart for the screen.
     */
    val freshGate = AtomicBoolean(false)
    var refreshing by mutableStateOf(false)
        private set
    val refreshGate = AtomicBoolean(false)
    val tidyAfter = HashMap<String, Long>()
    var autofillStep by mutableStateOf(AutofillStep.NONE)
    val deviceManual = mutableStateMapOf<String, Boolean>()
    /**
     * Read once at construction. Later changes to the stored list do not reach this field.
     */
    private var declinedNow by mutableStateOf(declined())
    val autoCopyTries = HashMap<String, Int>()
    val autoCopyAt = HashMap<String, Long>()
    val refusedPullAt = HashMap<String, Long>()
    val hiddenSids = HashSet<String>()
    val goneWatch = GoneWatch()
    val pulled = HashMap<String, PullResult>()
    val pulledAt = HashMap<String, Long>()
    val signedInAt = HashMap<String, Long>()
    val holdLogged = HashMap<String, String>()
    val whereAt = HashMap<String, Long>()
    var addressMessage by mutableStateOf<String?>(null)
    val keptStatus = mutableStateMapOf<String, KeptStatus>()

    /** On unless the "keepkeyring" setting is off. */
    var keepKeyring by mutableStateOf(setting("keepkeyring") != "off")
        private set
    var keepWeak by mutableStateOf(false)
        private set
    var keepMessage by mutableStateOf<String?>(null)
    @Volatile
    var keepDirty = true
    /**
     * Like weeklyRunning, an atomic flag that threads can test and set in one step.
     */
    val placing = AtomicBoolean(false)
    var forgotLine by mutableStateOf<String?>(null)
        private set
    /**
     * Same halved minimum as backupNameAt.
     */
    var forgotAskedAt = Long.MIN_VALUE / 2
    var fetchMessage by mutableStateOf<String?>(null)
    var fetchRecovery by mutableStateOf(false)
    var joinPrompt by mutableStateOf<JoinPrompt?>(null)
        private set
    var joinError by mutableStateOf<String?>(null)
    var joinWorking by mutableStateOf(false)
        private set
    val joinLater = HashSet<String>()
    var joinNotice by mutableStateOf<String?>(null)
    val autoProblem = mutableStateMapOf<String, String>()
    val autoSetUpTries = HashMap<String, Int>()
    val justMade = HashSet<String>()
    val autoSetUpAt = HashMap<String, Long>()
    val closedStrips = mutableStateListOf<String>()
    val firstSeenAt = HashMap<String, Long>()
    var autoBackupProblem by mutableStateOf<String?>(null)
    var backupCheckAt = Long.MIN_VALUE / 2
    var reportKeyAt = Long.MIN_VALUE / 2

    /** Four daemon threads for probing addresses. */
    private val probePool: ExecutorService = Executors.newFixedThreadPool(PROBE_THREADS) { r ->
        Thread(r, "elberia-probe").apply { isDaemon = true }
    }
    /**
     * A concurrent set because the four probe threads may add and remove entries at the same time.
     * probedAt below is a plain HashMap.
     */
    val probing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val probedAt = HashMap<String, Long>()
    var triedAddresses by mutableStateOf<List<String>>(emptyList())
    var savedMessage by mutableStateOf<String?>(null)
    var lvaultKdf = LvaultKdf()
    var fileText by mutableStateOf<String?>(null)
        private set
    var fileName by mutableStateOf("Backup file")
        private set
    var fileKind by mutableStateOf<LvaultKind?>(null)
        private set
    var fileContents by mutableStateOf<LvaultContents?>(null)
        private set
    var fileOld by mutableStateOf(false)
        private set
    var fileError by mutableStateOf<String?>(null)
    var fileMessage by mutableStateOf<String?>(null)
    var recoveryKey by mutableStateOf<String?>(null)
        private set
    var recoveryMessage by mutableStateOf<String?>(null)
    var recoveryAuto by mutableStateOf(false)
        private set

    /** "this phone" or "this computer", by the device name. */
    val deviceWord: String get() =
        if (deviceName.contains("phone", ignoreCase = true) ||
            deviceName.contains("android", ignoreCase = true) ||
            deviceName.contains("fold", ignoreCase = true)) "this phone" else "this computer"

    var backup: ConnectorBackup? = null

    // Reads the store on every access.
    val hasConnectorFile: Boolean get() = connectorStore.read() != null
    private var mainPw: String? = null

    /**
     * The saved backup name, else the first non-blank backup name of a
     * server's vault copy, else a fallback.
     */
    val backupLabel: String get() =
        backupName
            ?: servers.firstNotNullOfOrNull { it.conn.vaultCopy?.backupName?.takeIf(String::isNotBlank) }
            ?: "your backup server"
    private val backupNameFile: File get() = File(platform.dataDir, "backup-name.txt")

    private val backupAtFile: File get() = File(platform.dataDir, "backup-last.txt")
    private fun markBackup() {
        backupAt = System.currentTimeMillis()
        // A failed write is ignored; backupAt keeps the new time only until restart.
        runCatching { PrivateFiles.atomic(backupAtFile, backupAt.toString()) }
    }

    fun setWeekly(on: Boolean) {
        weeklyOn = on
        putSetting("weeklycopy", if (on) "on" else "off")
        // Turning it on checks straight away.
        if (on) weeklyTick(now = true)
    }

    fun copyNow() = weeklyTick(force = true, now = true)

    /** Starts a weekly copy when one is due, or at once when forced. */
    fun weeklyTick(force: Boolean = false, now: Boolean = false) {
        // Needs an unlocked keyring and the main password; otherwise nothing is checked or
        // recorded.
        if (keyring == null || mainPw == null) return
        // Checks at most once every three hours unless asked to run now.
        if (!now && mono() - weeklyCheckedAt < WEEKLY_CHECK_MS) return
        // The check time moves before the login and switch tests, so a tick with no backup login
        // or with weekly copies off still waits three hours before the next check.
        weeklyCheckedAt = mono()
        if (loginBook.backup == null) return
        if (!force && !weeklyOn) return
        if (!force) {
            // A missing or unreadable date counts as 0.
            val last = setting("weeklygood")?.toLongOrNull() ?: 0L
            if (!WeeklyCopy.due(last, wall())) return
        }
        // Only one copy runs at a time; a tick that loses this race returns without touching
        // weeklyBusy.
        if (!weeklyRunning.compareAndSet(false, true)) return
        val job = {
            try { runWeekly(force) }
            finally { weeklyBusy = false; weeklyRunning.set(false) }
        }
        weeklyBusy = true
        // Inline runs it on the calling thread; otherwise on a daemon thread.
        if (inline) job() else Thread(job, "elberia-weekly-copy").apply { isDaemon = true }.start()
    }

    private fun runWeekly(force: Boolean) {
        val login = loginBook.backup ?: return
        // Waits until every vault in the keyring has been opened.
        val opening = keyring?.data?.servers?.size ?: 0
        // Fewer opened servers than keyring entries means some vaults are still opening. Only a
        // forced run records why; a due run just returns and is retried at a later check.
        if (opening > servers.size) {
            if (force) {
                val why = "Your vaults are still opening. Try again in a moment."
                val result = WeeklyResult(wall(), 0, why)
                weeklyLast = result
                putSetting("weeklylast", result.encode())
            }
            return
        }
        // A null result records nothing and leaves the last good date as it was.
        val result = WeeklyCopy.tick(mainPw, weeklyOn, setting("weeklygood")?.toLongOrNull() ?: 0L, wall(), force) { pw ->
            runWeeklyWith(login, pw)
        } ?: return
        weeklyLast = result
        putSetting("weeklylast", result.encode())
        // Only a checked result moves the last good date.
        if (result.checked) putSetting("weeklygood", result.atMs.toString())
    }

    /** A vault was found, there is no Keyring yet, and the password is not typed in by hand. */
    val foundLeadsWithKeyring: Boolean
        get() = start == Start.Found && keyring == null && !typeVaultPassword

    val hasLink: Boolean
        get() = link != null

    /** The sites where we never ask. */
    var neverSites: NeverHere? = null

    /**
     * Without a [neverSites] store the list is empty, and removing does nothing to storage.
     */
    fun reloadNever() { neverList = neverSites?.all() ?: emptyList() }
    fun removeNever(host: String) { neverSites?.remove(host); reloadNever() }

    /** The allowed apps, kept in a plain file inside dataDir. */
    val allowedAppsFile: AllowedAppsFile
        get() = AllowedAppsFile(File(platform.dataDir, "allowed-apps.json"))
    /**
     * Each read of [allowedAppsFile] builds a new wrapper over the same file.
     */
    fun reloadAllowedApps() { allowedApps = allowedAppsFile.all() }
    fun removeAllowedApp(key: String) { allowedAppsFile.remove(key); reloadAllowedApps() }

    /**
     * Asks to confirm an edition and BLOCKS until you confirm or the time runs out
     * (a denial).
     */
    fun askEdition(who: Candidate, waitMs: Long = 300_000L): Boolean {
        // With an automatic answer set, it answers without asking.
        autoAnswer?.let { return it }
        // Blocks the calling thread until answered; a timeout, interruption or failure of the wait
        // counts as a denial.
        val q = EditionQuestion(who)
        editionAsk = q
        return try {
            q.answer.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            false
        } finally {
            // Clear the slot only if it still holds this question, so a newer question raised
            // meanwhile by another caller stays visible.
            if (editionAsk === q) editionAsk = null
        }
    }
    /** The automatic answer (true/false), or null to ask. Read by [askEdition]. */
    var autoAnswer: Boolean? = null

    /** Answers the pending question and goes back to whoever opened the app, if it should. */
    fun answerEdition(yes: Boolean) { editionAsk?.answer?.complete(yes); editionAsk = null; backToCaller() }

    /** Whether the app was opened from the caller: when done, it goes back there. */
    @Volatile var openedByCaller: Boolean = false

    /**
     * A non-null reason also opens the lock page; setting null only clears the text.
     */
    var unlockReason: String? get() = unlockWhy
        set(value) { unlockWhy = value; if (value != null) showLockPage() }

    /**
     * The flag is cleared before going back, so a second call does not go back twice.
     */
    private fun backToCaller() {
        if (openedByCaller) { openedByCaller = false; platform.goBack() }
    }

    /** The settings that survive a restart: "key=value" lines, written ATOMICALLY. */
    private val settingsFile: File get() = File(platform.dataDir, "settings.txt")

    /**
     * The first line starting with "key=" wins and its value is trimmed; a missing or unreadable
     * file gives null.
     */
    private fun setting(key: String): String? = runCatching {
        settingsFile.readLines().firstOrNull { it.startsWith("$key=") }?.substringAfter('=')?.trim()
    }.getOrNull()

    /**
     * Drops blank lines and every earlier line for this key, then appends the new one at the end,
     * so the key keeps a single line. Example: "autolock=5", "theme=x" plus autolock=10 gives
     * "theme=x", "autolock=10". Any read or write failure is ignored and the setting is simply not
     * saved.
     */
    private fun putSetting(key: String, value: String) {
        runCatching {
            val keep = (if (settingsFile.exists()) settingsFile.readLines() else emptyList())
                .filter { it.isNotBlank() && !it.startsWith("$key=") }
            PrivateFiles.atomic(settingsFile, (keep + "$key=$value").joinToString("\n", postfix = "\n"))
        }
    }

    /**
     * A missing or non-numeric value gives null.
     */
    private fun savedMinutes(): Int? = setting("autolock")?.toIntOrNull()

    /** Sets the auto-lock time (clamped by [AutoLock]) and saves it to disk. */
    fun setAutoLock(minutes: Int) { autoLock.minutes = AutoLock.clamp(minutes); autoLockMinutes = autoLock.minutes; putSetting("autolock", autoLockMinutes.toString()); autoLock.touch() }

    /**
     * Restarts the auto-lock countdown.
     */
    fun touch() { autoLock.touch() }

    /**
     * True only when this call locked the Keyring; onResume then skips the refresh.
     */
    fun checkAutoLock(): Boolean {
        if (keyring != null && autoLock.expired()) {
            lock()
            val s = AutoLock.words(autoLockMinutes).lowercase(Locale.ROOT)
            lockedNotice = "Locked after $s of no use."
            return true
        }
        return false
    }

    fun onResume() {
        if (!checkAutoLock() && !inline && keyring != null) {
            machines.tick()
            freshen(FRESH_SOON_MS)
        }
    }

    // memory-seal mode
    private var memSeal: String? = null

    private var memTries = 0

    private val pinFile get() = File(platform.dataDir, "pin.seal")

    // pin.seal is two lines: the try count, then the device-sealed PIN seal
    private fun readPin(): Pair<String, Int>? {
        // With the PIN kept only in memory, the file is never read, so a PIN from before a restart
        // is gone and pinOn must be set again.
        if (pinAskAfterRestart) {
            return memSeal?.let { it to memTries }
        }
        val lines = runCatching { pinFile.readLines() }.getOrNull() ?: return null
        if (lines.size < 2) return null
        val seal = platform.unwrapForDevice(lines[1].trim()) ?: return null
        // A missing or unreadable try count counts as 0; a missing seal line or a seal the device
        // cannot unwrap means no PIN.
        return seal to (lines[0].trim().toIntOrNull() ?: 0)
    }

    private fun writePin(sealWrapped: String, tries: Int) {
        if (pinAskAfterRestart) {
            memSeal = sealWrapped; memTries = tries
            // Removes any on-disk copy so the seal lives in memory only.
            pinFile.delete()
            return
        }
        // Write failures are swallowed; the PIN then simply stays unset on disk.
        runCatching {
            PrivateFiles.atomic(pinFile, "$tries\n${platform.wrapForDevice(sealWrapped)}\n")
        }
    }

    private fun dropPin() { memSeal = null; memTries = 0; runCatching { pinFile.delete() }; pinOn = false }

    fun turnOnPin(pin: String, again: String) {
        val main = mainPw ?: return
        if (pin.length < PIN_MIN) { pinError = "Use at least 4 characters."; return }
        if (pin != again) { pinError = "The two PINs are different."; return }
        io {
            val sealed = Sealed.seal("lvpin", main.toByteArray(Charsets.UTF_8), pin, pinIterations)
            writePin(sealed, 0)
            pinError = null; pinOn = true; notice = "Unlock with a PIN is on."
        }
    }

    fun turnOffPin() { dropPin(); pinError = null; notice = "Unlock with a PIN is off." }

    // keep the PIN backup across the change
    fun switchPinAskAfterRestart(on: Boolean) {
        // Read before flipping the flag, because readPin picks memory or file by the flag's
        // current value.
        val old = readPin()
        pinAskAfterRestart = on
        putSetting("pinrestart", if (on) "1" else "0")
        if (old != null) writePin(old.first, old.second)
        // Also clears an old file when there was no readable PIN to carry over.
        if (on) runCatching { pinFile.delete() }
    }

    fun unlockWithPin(pin: String) {
        io {
            val (sealed, tries) = readPin() ?: run { pinOn = false; return@io }
            val ans = Sealed.open("lvpin", sealed, pin, pinIterations)
            val main = ans.plain?.toString(Charsets.UTF_8)
            if (main == null) {
                val t = tries + 1
                // Five wrong PINs in all: with tries at 3, t is 4 and one try is left; the next
                // miss drops the PIN. A damaged seal drops it at once.
                if (ans.damaged || t >= PIN_TRIES) {
                    dropPin(); lockedError = null
                    lockedNotice = "Too many wrong PINs. Use your Keyring password; you can set a PIN again in Settings."
                } else {
                    // Store the raised count before replying, so closing the app does not reset
                    // it.
                    writePin(sealed, t)
                    val left = PIN_TRIES - t
                    lockedError = "That isn't your PIN. $left ${if (left == 1) "try" else "tries"} left."
                }
                return@io
            }
            val (k, problem) = Keyring.open(connectorStore, main, iterations)
            if (k == null) {
                if (problem == ConnectorProblem.DAMAGED) {
                    lockedError = null; connectorDamaged = true
                } else { dropPin(); lockedError = null
                    lockedNotice = "Your Keyring password changed. Type it once; set your PIN again in Settings." }
                return@io
            }
            // Only rewrites when there is a count to clear.
            if (tries != 0) writePin(sealed, 0)
            afterOpen(k, main)
        }
    }

    private val passFile get() = File(platform.dataDir, "password.seal")

    // password fallback, this device
    private fun readPassSeal(): String? =
        runCatching { platform.unwrapForDevice(passFile.readText().trim()) }.getOrNull()?.takeIf { it.isNotEmpty() }

    private fun writePassSeal(main: String, password: String) {
        val sealed = Sealed.seal("lvpass", main.toByteArray(Charsets.UTF_8), password, pinIterations)
        PrivateFiles.atomic(passFile, platform.wrapForDevice(sealed) + "\n")
        passOn = true
    }

    private fun dropPassSeal() { runCatching { passFile.delete() }; passOn = false }

    // offer to add a fallback, once
    private fun offerPassword() {
        // The "passoffer" setting is written as "done" or "no" once answered, so the offer shows
        // at most once.
        if (!passOn && setting("passoffer") == null) passOffer = true
    }

    fun usePasswordHere(password: String) {
        io {
            val main = mainPw ?: return@io
            // Accepts 12 to 128 characters.
            if (password.length >= OnePass.MIN_PASSWORD && password.length <= OnePass.MAX_PASSWORD) {
                writePassSeal(main, password)
                passError = null; passOffer = false
                putSetting("passoffer", "done")
                notice = "You can unlock ElbeRia on this device with your password."
            } else {
                passError = "Use the password you use for your server (at least 12 characters)."
            }
        }
    }

    fun passwordServerName(): String {
        // Prefers a Keyring offer, then an owned server, then a linked one.
        val s = keyringOffers().firstOrNull() ?: ownedServers().firstOrNull() ?: linkServers.firstOrNull()
        return s?.name?.takeIf { it.isNotBlank() } ?: "your server"
    }

    fun skipPasswordOffer() { passOffer = false; putSetting("passoffer", "no") }

    fun firstKeyring(password: String, code: String): String? {
        // An unreadable code returns "unknown" before the busy flag is taken, so it never blocks a
        // later call.
        val main = OnePass.code(code) ?: return "unknown"
        // Only one first setup may run at a time; the flag is cleared in finally on every exit.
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
                screen = Screen.Home
                // A failing servers() call keeps the current list; the list is replaced only when
                // it differs, to avoid needless state changes.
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
        // Web and company keys show their subject as is; others fall back to a server name, then a
        // linked server's name or address, then "this server".
        if (kind == "web") return subject
        if (kind == "company") return subject
        serverFor(subject)?.name?.takeIf(String::isNotBlank)?.let { return it }
        val view = linkServers.firstOrNull { it.id == subject || it.serverId == subject }
        view?.let { (it.name.orEmpty().ifBlank { it.address.orEmpty() }).takeIf(String::isNotBlank)?.let { n -> return n } }
        return "this server"
    }

    fun useKeyTitle(kind: String, subject: String): String =
        if (kind == "web") "Let ZalvoTix sign in to $subject with your saved login?"
        else KeyWords.title(useKeyName(kind, subject))

    fun useKeyBody(kind: String, subject: String, task: String): String =
        KeyWords.body(useKeyName(kind, subject), task) +
            " It is not a password you have to type: ElbeRia passes the saved key to the app and does not show it. You won't be asked again for this server."

    fun pendingTitle(i: GateItem): String = useKeyTitle(i.kind, i.subject)

    fun pendingBody(i: GateItem): String = useKeyBody(i.kind, i.subject, i.task)

    fun allowPending() {
        // Remembers the pending item before letting it through; with nothing pending, nothing is
        // remembered.
        gate.pending?.let { rememberAllow(it.kind, it.subject) }
        gate.allow(); backToCaller()
    }

    private val allowedReadsFile get() = File(platform.dataDir, "allowed-reads.txt")

    fun allowedForever(kind: String, subject: String): Boolean =
        runCatching {
            // Any read failure counts as not allowed.
            allowedReadsFile.takeIf { it.isFile }?.readLines()?.contains("$kind $subject") ?: false
        }.getOrDefault(false)

    fun rememberAllow(kind: String, subject: String) {
        // Each grant is one "kind subject" line, so a blank subject or one with a newline is
        // refused, and a grant already stored is not added again.
        if (subject.isBlank() || '\n' in subject || allowedForever(kind, subject)) return
        runCatching { PrivateFiles.append(allowedReadsFile, "$kind $subject\n") }
    }

    fun denyPending() {
        gate.deny()
        backToCaller()
    }

    /** Drops a pending request whose time has run out, so it leaves the screen. */
    fun purgeExpired() { gate.livePending() }

    /**
     * Locks the app once it has sat unused past the auto-lock time; while it stays open, keeps the
     * pinned machines in step and puts their waiting asks on screen.
     */
    fun sweepAppLockPins() { if (!checkAutoLock() && keyring != null) machines.tick() }

    fun ask(title: String, body: String, waitMs: Long = 60_000L, nudge: Nudge? = null): Boolean {
        // With an auto answer set, nothing is shown and the caller never waits.
        autoAnswer?.let { return it }
        openedByCaller = true
        platform.bringForward(nudge ?: NudgeText.question(title))
        val a = ControlAsk(title, body)
        controlAsk = a
        return try {
            // A timeout or any other failure while waiting counts as a no.
            a.answer.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            false
        } finally {
            // Clear the slot only if it still holds this ask, so a newer ask that replaced it
            // stays on screen.
            if (controlAsk === a) controlAsk = null
        }
    }

    /**
     * The lock is held for the whole wait, so a second CLI ask blocks until the first is answered
     * or times out.
     */
    fun askMachine(title: String, body: String, waitMs: Long): Boolean = synchronized(cliAskLock) {
        autoAnswer?.let { return it }
        openedByCaller = true
        platform.bringForward(NudgeText.question(title))
        val a = ControlAsk(title, body, denyText = "Don't allow")
        controlAsk = a
        try {
            a.answer.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            false
        } finally {
            if (controlAsk === a) controlAsk = null
        }
    }

    internal fun machineLink(): ZalvoTixLink? = link

    // One name book per server, in a file named by the server id with only safe characters kept.
    internal fun nameBook(v: ServerView): FileNameBook =
        nameBooks.getOrPut(v.conn.id) {
            // The map stays keyed by the full id. Only the file name is filtered and cut to 64
            // characters.
            val safeId = v.conn.id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            FileNameBook(File(platform.dataDir, "names/" + safeId.take(64) + ".txt"))
        }

    internal fun directoryOf(v: ServerView): Directory = Directory { find, emails ->
        val app = link
            ?: return@Directory PeopleReplies.failed("No ZalvoTix app is linked to ElbeRia on this device.")
        val sid = keyring?.server(v.conn.id)?.sid ?: ""
        val matches = { server: VaultLinkServer -> server.name == v.name }
        PeopleAsk.ask(
            v.name,
            PeopleAsk.ids(sid, linkServers.toList(), matches, listOfNotNull(v.linkId, v.conn.linkId)),
        ) { id -> app.people(id, find, emails) }
    }

    internal fun nowMs(): Long = wall()

    fun answerAsk(yes: Boolean, tenMinutes: Boolean = false) {
        controlAsk?.let {
            // Ten minutes is granted only for a yes on an ask that offered it.
            it.ten = yes && tenMinutes && it.offerTen
            it.answer.complete(yes)
        }
        controlAsk = null
        backToCaller()
    }

    fun askWithTen(title: String, body: String, waitMs: Long = 60_000L): CliAnswer = synchronized(cliAskLock) {
        // An automatic yes grants one use, never ten minutes.
        autoAnswer?.let { return if (it) CliAnswer.ONCE else CliAnswer.DENY }
        openedByCaller = true
        platform.bringForward(NudgeText.question(title))
        val a = ControlAsk(title, body, offerTen = true)
        controlAsk = a
        try {
            if (a.answer.get(waitMs, TimeUnit.MILLISECONDS)) {
                if (a.ten) CliAnswer.TEN_MINUTES else CliAnswer.ONCE
            } else {
                CliAnswer.DENY
            }
        } catch (e: Exception) {
            CliAnswer.DENY
        } finally {
            if (controlAsk === a) controlAsk = null
        }
    }

    private fun cliOpen(): List<ServerView> =
        servers.filter { it.access is Access.Opened && !it.loading }

    fun cliOpenNames(): List<String> = cliOpen().map { it.name }

    fun cliTarget(vault: String? = null): ServerView? {
        val open = cliOpen()
        if (vault.isNullOrBlank()) return open.firstOrNull()
        // Names match after trimming and ignoring case. With no name given, the first open vault
        // is used.
        return open.firstOrNull { it.name.trim().equals(vault.trim(), ignoreCase = true) }
    }

    fun cliStore(item: VaultItem, vault: String? = null, folder: String? = null): CliStored? {
        if (keyring == null) return null
        val v = cliTarget(vault) ?: return null
        var fid = ""
        var made = false
        if (!folder.isNullOrBlank()) {
            // An unknown folder is created on the spot.
            fid = v.vault.folderId(folder, false)
                ?: v.vault.folderId(folder)?.also {
                    made = true
                    v.folderTick++
                }
                ?: ""
        }
        // If the folder can be neither found nor made, fid stays empty and the item is saved with
        // no folder.
        val r = saveNow(v, item.copy(folderId = fid))
        val folderName = if (fid.isEmpty()) null else v.vault.folders()[fid] ?: folder!!.trim()
        // The last flag is true when a folder was asked for but none could be used.
        return CliStored(v.name, r is Saved.Waiting, folderName, made, !folder.isNullOrBlank() && fid.isEmpty())
    }

    /**
     * The stored link ids come first. Otherwise this uses the ref of the newest non-spare server
     * key that has no org.
     */
    fun appIdOf(v: ServerView): String? =
        v.linkId ?: v.conn.linkId ?: v.items.filter {
            it.kind == Kind.SERVER_KEY && it.orgId.isEmpty() && it.ref.isNotBlank() && !SystemNames.isSpare(it.ref)
        }.newest()?.ref

    private fun newest(items: List<VaultItem>): VaultItem? = items.newest()

    /** The newest own item holding [kind]'s role inside [v]. */
    fun kindItemIn(v: ServerView, kind: CliKind): VaultItem? {
        val own = v.items.filter { it.orgId.isEmpty() }
        return when (kind) {
            CliKind.SIGNIN ->
                own.filter { it.kind == Kind.SERVER_KEY && !SystemNames.isSpare(it.ref.ifEmpty { it.name }) }
                    .let { keys -> appIdOf(v)?.let { id ->
                        newest(keys.filter { it.ref == id }) ?: newest(
                            keys.filter { it.name == id || it.was == id },
                        )
                    } ?: keys.singleOrNull() }
            CliKind.SPARE -> newest(own.filter {
                (it.kind == Kind.SERVER_KEY && SystemNames.isSpare(it.ref.ifEmpty { it.name })) ||
                    it.kind == Kind.SPARE_KEY
            })
            CliKind.ROOT -> newest(own.filter { it.kind == Kind.ROOT })
            // A disk item whose ref is still "disk:pending" is not treated as the disk item.
            CliKind.DISK -> newest(own.filter { it.kind == Kind.DISK && it.ref != "disk:pending" })
        }
    }

    /** [kind]'s item in the vault the command line targets. */
    fun cliKindItem(vault: String?, kind: CliKind): VaultItem? =
        kindItemIn(cliTarget(vault) ?: return null, kind)

    /** Find one own item by name and kind, optionally inside [folder]. */
    fun cliNamedItem(vault: String?, folder: String?, name: String, type: Kind): VaultItem? {
        val v = cliTarget(vault) ?: return null
        // A blank folder matches items in any folder, but a named folder that doesn't exist gives
        // null.
        val fid = if (folder.isNullOrBlank()) null else v.vault.folderId(folder, false) ?: return null
        return newest(
            v.items.filter {
                it.orgId.isEmpty() && it.kind == type &&
                    it.name.trim().equals(name.trim(), ignoreCase = true) &&
                    (fid == null || it.folderId == fid)
            },
        )
    }

    /** Replace one existing local item with a same-type `set` value. */
    fun cliReplace(old: VaultItem, item: VaultItem, vault: String?): CliStored? {
        if (keyring == null) return null
        val v = cliTarget(vault) ?: return null
        if (v.items.none { it.id == old.id }) return null
        // Keeping the old id, revision, folder and item key makes the save overwrite the existing
        // item instead of adding one.
        val r = saveNow(
            v,
            item.copy(
                id = old.id,
                revision = old.revision,
                folderId = old.folderId,
                itemKey = old.itemKey,
            ),
        )
        // Waiting still counts as stored, and the result reports it as pending.
        if (r !is Saved.Done && r !is Saved.Waiting) return null
        return CliStored(v.name, r is Saved.Waiting,
            v.vault.folders()[old.folderId])
    }

    /** Store a new item in [kind]'s role. */
    fun cliStoreKind(kind: CliKind, item: VaultItem, vault: String?): CliStored? {
        if (keyring == null) return null
        val v = cliTarget(vault) ?: return null
        val label = when (kind) {
            CliKind.SIGNIN -> appIdOf(v) ?: return null
            // Spare labels add the last 8 fingerprint characters, e.g. app id "a1" and a
            // fingerprint ending "9f3c0b7e" give "a1:9f3c0b7e". Without a fingerprint nothing is
            // stored.
            CliKind.SPARE -> "${appIdOf(v) ?: return null}:${
                Changed.fingerprint(item)?.takeLast(8) ?: return null }"
            else -> kind.title
        }
        val made = SystemNames.fresh(v.vault, kind.kind, label, "", item.secret, tidyContext(v))
        val r = saveNow(
            v,
            made.copy(username = item.username,
                sys = made.sys + item.sys),
        )
        if (r !is Saved.Done && r !is Saved.Waiting) return null
        return CliStored(v.name, r is Saved.Waiting,
            made.folderId.takeIf { it.isNotEmpty() }?.let { v.vault.folders()[it] })
    }

    /**
     * A short SHA-256 digest over every server item's id, revision and
     * `lv-at` mark, across all servers. It changes when any of them does.
     */
    fun serverItemsRev(): String {
        val md = MessageDigest.getInstance("SHA-256")
        val companies = servers.toList()
        for (v in companies) {
            val items = v.items.toList().filter { it.kind.isServerItem }
            // Sorting by id makes the digest independent of list order.
            for (i in items.sortedBy { it.id }) {
                md.update("${v.conn.id}/${i.id}/${i.revision}/${i.sys["lv-at"] ?: ""}\n".toByteArray())
            }
        }
        // Nine bytes give an 18-character hex string.
        return md.digest().take(9).joinToString("") { "%02x".format(it) }
    }

    /** Run [work] on the worker and wait up to two minutes for its result. */
    fun <T> call(work: () -> T): T =
        if (inline) work() else worker.submit(Callable { work() }).get(120, TimeUnit.SECONDS)

    /** Run on the worker, but stop waiting after [ms]; null if it is still running. */
    fun <T> callWithin(ms: Long, work: () -> T): Result<T>? {
        if (inline) return runCatching(work)
        val f = worker.submit(Callable { work() })
        return try {
            Result.success(f.get(ms, TimeUnit.MILLISECONDS))
        } catch (e: TimeoutException) {
            null // still running on the worker; its result is dropped
        } catch (e: ExecutionException) {
            // The work's own exception is returned, not the executor's wrapper.
            Result.failure(e.cause ?: e)
        }
    }

    /** Run [work] on the worker without waiting; its exceptions are dropped. */
    fun later(work: () -> Unit) {
        // In inline mode the work runs on the caller's thread and its exceptions reach the caller.
        if (inline) work() else worker.execute {
            try {
                work()
            } catch (e: Exception) {
            }
        }
    }

    fun deviceCompany(account: String): String? = loginBook.forNewServer[account]?.second

/** Room each kind gets in the loginBook, so they don't share one entry. */
        private fun noVaultSlot(appId: String, kind: String) =
            if (kind == "key") appId else "$appId#$kind"

        /** The key stored for [appId] from a no-vault sign-in. */
        fun noVaultKey(appId: String): String? = loginBook.noVaultKeys[appId]?.second

        /** The secret of [kind] stored for [appId] without a vault. */
        fun noVaultSecret(appId: String, kind: String): String? =
            loginBook.noVaultKeys[noVaultSlot(appId, kind)]?.second

        /** Every kind stored for [appId]; the one stored under [appId] itself is `key`. */
        fun noVaultKinds(appId: String): List<String> =
            loginBook.noVaultKeys.keys.mapNotNull {
                // The bare app id is the "key" slot, and "appId#kind" holds every other kind.
                if (it == appId) "key" else if (it.startsWith("$appId#")) it.substringAfter('#') else null
            }

        /**
         * Move every secret stored for [appId] without a vault into [v]'s
         * vault, then save the loginBook and reload [v]'s items.
         */
    private fun moveNoVaultKeys(v: ServerView, appId: String?) {
            appId ?: return
            for (kind in noVaultKinds(appId)) {
                val slot = noVaultSlot(appId, kind)
                val (label, key) = loginBook.noVaultKeys[slot] ?: continue
                // Any kind other than disk or root is saved as a server key.
                val sysKind = when (kind) {
                    "disk" -> Kind.DISK
                    "root" -> Kind.ROOT
                    else -> Kind.SERVER_KEY
                }
                v.vault.save(SystemNames.fresh(v.vault, sysKind, label, "", key, tidyContext(v)))
                // Each slot is removed only after its save returns, so a failed save leaves that
                // slot and the later ones in place.
                loginBook.noVaultKeys.remove(slot)
            }
            // Without a main password the removals stay in memory and are not written.
            mainPw?.let { loginBook.save(it) }
            v.items = v.vault.items()
        }

    // Stores a secret for a server that has no vault, under its app id and kind.
    fun keepNoVault(appId: String, kind: String, label: String, value: String) {
        loginBook.noVaultKeys[noVaultSlot(appId, kind)] = label to value
        // Persisted only while the main password is known; otherwise the change stays in memory.
        mainPw?.let { loginBook.save(it) }
        activity.add(when (kind) {
            "key" -> "Kept a login key for a server with no vault"
            "disk" -> "Kept a disk password for a server with no vault"
            else -> "Kept a root password for a server with no vault"
        })
    }

    // A key waiting here goes into the next vault that opens.
    fun setDeviceCompany(account: String, label: String, value: String) {
        loginBook.forNewServer[account] = label to value
        mainPw?.let { loginBook.save(it) }
    }

    // Moves every waiting key into the given vault.
    private fun moveWaitingKeys(v: ServerView) {
        if (loginBook.forNewServer.isEmpty()) return
        // Iterates a copy so entries can be removed inside the loop, and each key is removed only
        // after its save, so a save that throws leaves the rest still waiting.
        for ((account, lv) in loginBook.forNewServer.toList()) {
            v.vault.save(SystemNames.fresh(v.vault, Kind.COMPANY_KEY, lv.first, account, lv.second, tidyContext(v)))
            loginBook.forNewServer.remove(account)
        }
        mainPw?.let { loginBook.save(it) }
        v.items = v.vault.items()
    }

    // Stops showing a server; its server id is kept so it stays hidden.
    fun forget(id: String) {
        val k = keyring
        // The server id is read before unplacing, so it can still be added to hiddenSids.
        val sid = k?.server(id)?.sid
        k?.unplace(id)
        servers.removeAll { it.conn.id == id }
        accessOf.remove(id)
        sid?.let { hiddenSids.add(it) }
        loginBook.servers.remove(id)
        activity.add("Stopped showing a server the ZalvoTix app removed; its vault password is still in your Keyring")
    }

    fun hasConnector(): Boolean = connectorStore.read() != null || keyring != null

    fun itemsOf(id: String) = serverView(id)

    fun io(work: () -> Unit) {
        if (inline) { work(); return }
        busy = true
        // busy is cleared in finally, so a failing job still ends the busy state. Inline work runs
        // on the caller's thread and never touches busy.
        worker.execute { try { work() } finally { busy = false } }
    }

    // one place for "going to another screen": move there and forget any notice
    fun go(s: Screen) { screen = s; notice = null }

    fun serverView(id: String) = servers.firstOrNull { it.conn.id == id }

    // One id per server; the caller needn't pick the right kind.
    fun viewNow(id: String) = if (id.isBlank()) null else servers.toList().firstOrNull {
        it.conn.id == id || it.conn.linkId == id || it.linkId == id || keyring?.server(it.conn.id)?.sid == id
    }

    // Finds a server by its own id, its link id or server id, or else by ZalvoTix's id,
    // matched by address or name.
    fun serverFor(id: String): ServerView? {
        // A blank id could match servers whose link ids are blank, so it never matches.
        if (id.isBlank()) return null
        serverView(id)?.let { return it }
        servers.firstOrNull { it.conn.linkId == id || it.linkId == id ||
            keyring?.server(it.conn.id)?.sid == id }?.let { return it }
        val l = link ?: return null
        // A failing call or a null list counts as no match.
        val found = try { l.servers() } catch (e: Exception) { null } ?.find { it.id == id } ?: return null
        val a = vaultAddress(found)   // servers are keyed by conn.id in this app, so find by address, not id
        // With no address, only the name can match.
        val v = servers.find { sv -> (a != null && sv.conn.addresses.any { it == a }) || sv.conn.name == found.name } ?: return null
        rememberLink(v, id)
        return v
    }

    private fun rememberLink(v: ServerView, id: String?) {
        if (id == null) return
        v.linkId = id
        val k = keyring ?: return
        val now = k.server(v.conn.id) ?: return
        // Writes to the Keyring only when the link id actually changes.
        if (now.linkId != id) k.put(now.copy(linkId = id))
    }

    fun keepNoVaultKey(appId: String, label: String, value: String) = keepNoVault(appId, "key", label, value)
    fun closeSettings() { go(if (keyring == null && hasConnectorFile) Screen.Locked else Screen.Home) }

    fun showLockPage() { if (keyring == null && screen == Screen.Settings) closeSettings() }

    fun moveServer(id: String, by: Int) {
        // A negative by moves the server up. For example, index 2 with by = -1 gives j = 1, and
        // removing then inserting at 1 swaps it with the one above. A target outside the list does
        // nothing.
        val i = servers.indexOfFirst { it.conn.id == id }; val j = i + by
        if (i < 0 || j !in servers.indices) return
        servers.add(j, servers.removeAt(i)); saveOrder()
    }
    /**
     * Saved as conn ids joined by commas, in display order.
     */
    private fun saveOrder() = putSetting("order", servers.joinToString(",") { it.conn.id })
    fun settled(v: ServerView) = !v.loading && (v.access is Access.Opened || v.access is Access.Fixed) && !v.offline && v.viaCopy == null
    // Whether any owned vault listed by ZalvoTix is still pending.
    fun listedPending(): List<String> {
        val k = keyring ?: return emptyList()
        val rows = buildList {
            val now = servers.toList()
            linkServers.toList().forEach { ls ->
                val sid = ls.serverId?.takeIf { it.isNotBlank() } ?: return@forEach
                if (!ls.owned) return@forEach
                val es = entriesOf(k, ls)
                if (es.isEmpty()) {   // owned, but nothing recorded against it here yet
                    // Counts only if it has an address or a kept Keyring password. All its flags
                    // are false.
                    if (vaultAddress(ls) != null || ls.keyringKept) add(ListedVault(sid, false, false, false))
                } else es.forEach { e ->
                    val v = now.find { it.conn.id == e.id }
                    add(ListedVault(sid, true, v != null, v != null && settled(v)))
                }
            }
        }
        return Readiness.pending(rows)
    }
    // Every placed server in the Keyring is shown and none is still loading.
    fun vaultsReady(): Boolean {
        val k = keyring ?: return false
        val now = servers.toList()
        // Fewer shown servers than placed Keyring servers means not ready, even if none is
        // loading.
        return if (now.size < k.servers.count { !it.unplaced }) false
        else now.none { it.loading }
    }
    // Only an actual server list from ZalvoTix counts as an answer.
    fun linkAnswers(): Boolean {
        val l = link ?: return true   // no ZalvoTix link → the Keyring is the whole truth
        // A null list or a failing call both count as no answer.
        return try { l.servers() != null } catch (e: Exception) { false }
    }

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
                    recoveryKey = null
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
    private fun afterOpen(k: Keyring, main: String) {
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
        keyring = k
        setUpDevices(k, main)
        stepLog("unlock: places and doors", t0, d0)
        loadServers(k)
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
            if (now - (healTried[sid] ?: (Long.MIN_VALUE / 2)) < HEAL_EVERY_MS) continue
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
            if (now - (repickTried[sid] ?: (Long.MIN_VALUE / 2)) < HEAL_EVERY_MS) continue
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

    private var syncHost: SyncHost? = null
    private var tcp: TcpSyncServer? = null
    private var pendingLogin: BackupLogin? = null
    private var joining: SyncClient.Joining? = null
    private var joinHost: Pair<String, String>? = null

    fun goBackKeyring() = io {
        val k = keyring ?: return@io
        val main = mainPw ?: return@io
        val now = stamp()
        /**
         * Refused stops with its reason shown; Already only refreshes the move state; only Moved
         * goes on to record the setting and change the servers.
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
        val owned = if (l != null) ownedServers() else emptyList()
        val done = ArrayList<String>()
        val left = ArrayList<String>()
        if (l != null) {
            val keeper = KeyringKeeper(k, carrier(l), main)
            for (server in owned) {
                // A failure on one server is counted as not changed, so the remaining servers are
                // still tried.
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
         * For example, with done = [A] and left = [B], this reads "...on this device and on A. B
         * could not be changed and keeps its copy."
         */
        moveNote = "Your Keyring is the older kind again on this device" +
            (if (done.isNotEmpty()) " and on " + listWords(done) else "") + "." +
            (if (left.isNotEmpty()) " " + listWords(left) + " could not be changed and keeps its copy." else "")
        activity.add("$deviceName took your Keyring back to the older kind")
    }

    fun recoverWithKey(recoveryKey: String, newMain: String) = io {
        val (k, problem) = Keyring.openWithRecovery(connectorStore, recoveryKey, newMain, iterations)
        if (k == null) {
            lockedError = if (problem == ConnectorProblem.DAMAGED)
                "This device's Keyring file can't be read."
            else
                "That recovery key doesn't open this Keyring."
            return@io
        }
        // Re-saving places is best effort, so a failure here does not stop the recovery from
        // finishing.
        runCatching {
            val dk = k.placesKey()
            if (placesBook.loadWithKey(dk)) placesBook.save(newMain, true, dk)
        }
        // The login and peer books are saved again under the new password so they open with it
        // next time.
        loginBook.save(newMain)
        peerBook.save(newMain)
        afterOpen(k, newMain)
        notice = "Your Keyring is open again, with its new password."
    }

    private fun setUpDevices(k: Keyring, main: String) {
        loginBook.beginLoad()
        peerBook.beginLoad()
        val t0 = System.nanoTime()
        val d0 = Sealed.derivations.get()
        // If the fast path declines, the full load is used instead.
        if (!k.usePlacesFast(placesBook)) k.usePlaces(placesBook)
        stepLog("unlock: places", t0, d0)
        k.onBackupSaved = { markBackup() }
        // A missing or unreadable file counts as no backup yet (0).
        backupAt = runCatching { backupAtFile.readText().trim().toLong() }.getOrDefault(0L)
        // This must run before watchKeyring, because startSync replaces onChange and watchKeyring
        // chains onto whatever is there.
        startSync(k, main)
        watchKeyring(k)
        afterUnlock { readBooksAndDevices(k, main) }
    }

    private fun startSync(k: Keyring, main: String) {
        tcp?.close()
        tcp = null
        // A negative port turns sync off, and onChange is then not hooked to syncNow.
        if (syncPort < 0) return
        // The lambdas read keyring and mainPw when they are called, so later changes to either are
        // seen by the host.
        // A Keyring merged in from a peer is listed again and marked to be kept, as in syncNow.
        val h = SyncHost({ keyring }, peerBook, deviceName, { mainPw }, onMerged = { io { keyring?.let { loadServers(it) }; keepDirty = true } })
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
        // The earlier handler runs first, then keepSoon, so both sync and keep follow every
        // change.
        val before = k.onChange
        k.onChange = {
            before?.invoke()
            keepSoon()
        }
    }

    fun syncNow() {
        val k = keyring ?: return
        val client = SyncClient(peerBook, deviceName)
        val results = syncAll(peerBook, client, k) { openTransport(it) }
        for ((id, outcome) in results) {
            syncState[id] = when (outcome) {
                SyncOutcome.Same, SyncOutcome.Merged -> "In step"
                SyncOutcome.NeedsMain -> "Needs the new Keyring password"
                SyncOutcome.Unreachable -> "Waiting"
                SyncOutcome.Refused -> "Not allowed"
            }
        }
        // Merged changes came from a peer, so servers are reloaded and the Keyring is marked to be
        // kept again.
        if (results.values.any { it == SyncOutcome.Merged }) {
            loadServers(k)
            keepDirty = true
        }
        refreshPeers()
        // Pending is shown only while a backup is set.
        backupPending = backup != null && k.backupPending
    }

    fun refreshPeers() {
        peers.clear()
        for (p in peerBook.peers) peers.add(
            PeerView(
                p.id, p.name,
                syncState[p.id] ?: "Not checked yet",
            )
        )
        joinRequests.clear()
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
        // Without the main password the removal is not written to disk.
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
        // With no open Keyring, the login is held in pendingLogin for later.
        if (k != null && main != null) {
            loginBook.backup = login
            loginBook.save(main)
            reportedKeyFile.delete()
            backup = SshConnectorBackup(sshFor(login))
            k.backup = backup
            backupName = login.name
            k.onBackupSaved = { markBackup() }
            backupPending = !k.pushBackup()
            backupMessage = null
            formLink = ""
            // replacingBackup stays set until a push has gone through.
            if (!backupPending) replacingBackup = false
            return
        }
        pendingLogin = login
    }

    fun removeBackupServer() = io { dropBackup() }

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
            lockedError = if (problem == ConnectorProblem.WRONG_MAIN)
                "That isn't the Keyring password."
            else "LibreBackup has no copy that can be opened."
            return@io
        }
        // mainPw and keyring must be set before setUpDevices, whose sync host reads them.
        lockedError = null
        backup = b
        k.backup = b
        loginBook.backup = login
        loginBook.save(main)
        pendingLogin = null
        mainPw = main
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
            // "host:5000" gives port 5000; a missing or non-numeric part after the colon gives
            // 47190.
            val port = formLink.trim().substringAfter(':', "").toIntOrNull() ?: 47190
            val t = transportFor(host, port)
            val client = SyncClient(peerBook, deviceName)
            // With sync off, the default port 47190 is offered to the other device.
            val j = client.requestJoin(t, formSource.ifBlank { null }, if (syncPort < 0) 47190 else syncPort)
            if (j == null) {
                joinMessage = "That device didn't take the request. Try again."
                return@io
            }
            joining = j
            joinCode = SyncProof.spaced(j.code)
            start = Start.JoinWaiting
            joinHost = formLink.trim() to j.hostName
        } catch (e: IOException) {
            joinMessage = "Couldn't reach that device. Check its address and that LibreVPN is on."
        }
    }

    private var joinSealed: String? = null
    private var joinSecret: String? = null

    private val bwDeviceType: Int get() = if (platform.osName == "android") 0 else 8

    // The Keyring the server list was last loaded from.
    private var listedFor: Keyring? = null
    fun joinPoll() = io {
        val j = joining ?: return@io
        // Only the address half of the pair is needed to poll.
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
                    // The peer is stored with the same host and port split that was used to poll.
                    peerBook.add(
                        SyncPeer(
                            p.hostId, p.hostName, p.secret, addr.substringBefore(':'),
                            addr.substringAfter(':', "").toIntOrNull() ?: 47190,
                        )
                    )
                    // Joining stays set until the main password opens the sealed copy.
                    start = Start.JoinMain
                }
                SyncClient.Poll.Denied -> {
                    joinMessage = "The other device said no."
                    start = Start.JoinForm
                    joining = null
                }
                // Nothing changes; a later poll asks again.
                SyncClient.Poll.Waiting -> {}
            }
        } catch (_: IOException) {
            // The join state is kept, so a later poll can retry.
            joinMessage = "Lost touch with the other device."
        }
    }

    fun joinMain(main: String) = io {
        val sealed = joinSealed ?: return@io
        val (k, problem) = Keyring.adopt(connectorStore, sealed, main, iterations)
        // A failed adopt keeps the sealed copy, so another password can be tried.
        if (k == null) {
            lockedError = if (problem == ConnectorProblem.WRONG_MAIN)
                "That isn't the Keyring password."
            else "That copy can't be opened."
            return@io
        }
        lockedError = null
        mainPw = main
        keyring = k
        // Saves the book with the peer added on approval, now that the main password is known.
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
        // The key is made once; without a main password it is held only in memory until the logins
        // are next saved.
        loginBook.deviceKey?.let { return it }
        val k = DeviceKeys.generateLabelled(keyLabel(deviceName))
        loginBook.deviceKey = k
        mainPw?.let { loginBook.save(it) }
        // Lets the device list pick out this device's own key.
        ownPublic = k.publicLine
        return k
    }

    /** Gets ready to show a server's devices, and lists them when a login is known. */
    fun prepareDevices(v: ServerView) {
        // The key exists before any login, so its public line can be shown to add to the server.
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
        val host = hostOf(v.conn.addresses.first())
        deviceMessage.remove(v.conn.id)
        val pin = pinnedFor(v)
        // Pinned host keys are preferred; otherwise they are scanned on port 22, and none found
        // means the server is unreachable.
        val pinnedKeys = pin?.hostKeys ?: scanHostKeys(host, 22)
        if (pinnedKeys.isEmpty()) {
            deviceMessage[v.conn.id] = "Couldn't reach ${v.name} over SSH."; return@io
        }
        // A blank user falls back to the pinned user, then to "root".
        val login = BackupLogin(
            v.name, host, pin?.port ?: 22,
            user.ifBlank { pin?.user ?: "" }.ifBlank { "root" },
            pinnedKeys, key.privatePem,
            key.publicLine, "dev",
        )
        try {
            // Running "true" only proves the key and host key are accepted.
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
        // The login is stored only after the check succeeded.
        loginBook.servers[v.conn.id] = login
        mainPw?.let { loginBook.save(it) }
        deviceLogin[v.conn.id] = true
        loadDevices(v)
    }

    fun loadDevices(v: ServerView) {
        val login = loginBook.servers[v.conn.id] ?: return
        // On failure the previous rows stay, since the return comes before the assignment.
        deviceRows[v.conn.id] = try {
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
        deviceNames.set(row.fingerprint, name)
        loadDevices(v)
    }

    fun removeDevice(v: ServerView, row: DeviceRow) = io {
        val login = loginBook.servers[v.conn.id] ?: return@io
        val err = ServerDevices(sshFor(login), deviceNames).remove(row)
        // A null error means the removal worked; an unnamed row is called "That key".
        deviceMessage[v.conn.id] =
            err ?: "${row.name ?: "That key"} can no longer reach ${v.name}."
        loadDevices(v)
    }

    /** Rebuilds the Keyring under a new main password and opens it. */
    fun openEachServer(newMain: String) = io {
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
        // A blank certificate hash means the plain client; otherwise the pinned client is used,
        // and its probe variant when it offers one.
        if (cfg.certSha256.isBlank()) {
            return ServerVault(
                cfg, http = http, store = copies, deviceId = deviceId, clock = wall,
                copyHttp = copyHttp, probeHttp = probeHttp, deviceType = bwDeviceType,
            )
        }
        val pinned = pinnedHttp(cfg.certSha256)
        return ServerVault(
            config = cfg, http = pinned, store = copies, deviceId = deviceId,
            clock = wall, copyHttp = copyHttp, probeHttp = (pinned as? PinnedHttp)?.forProbe() ?: pinned,
            deviceType = bwDeviceType,
        )
    }

    internal fun loadServers(k: Keyring) {
        memberStateSeen.clear()
        // The access cache survives a reload of the same Keyring object and is dropped when a
        // different Keyring is listed.
        if (k !== listedFor) {
            accessOf.clear()
            listedFor = k
        }
        val before = servers.toList().associateBy { it.conn.id }
        val order = ServerOrder.parse(setting("order"))
        val history = k.superseded()
        val next = ArrayList<ServerView>()
        for (c in ServerOrder.sort(k.servers, order) { idOf(it) }) {
            // Superseded servers are never shown; unplaced ones are left out here and only counted
            // in notHere below.
            if (c.id in history || k.resolve(c).unplaced) continue
            val old = before[c.id]
            next += when {
                // Unchanged apart from its time stamp: the old view stays.
                old != null && old.conn.copy(at = 0L) == k.resolve(c).copy(at = 0L) -> old
                old != null -> {
                    // The server's settings changed, so its cached access is dropped and rebuilt
                    // on next use.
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
        // Cached access is kept only for servers that are still listed.
        accessOf.keys.retainAll(kept)
        // The state list is rewritten only when its contents differ, so observers see no
        // clear-and-refill on an unchanged reload.
        if (next != servers.toList()) {
            servers.clear()
            servers.addAll(next)
        }
        notHere = k.servers.count { it.id !in history && k.resolve(it).unplaced }
        // Every listed view is refreshed, including old views that were kept as they were.
        for (v in next) refresh(v)
    }

    // A rebuilt view keeps what an opened or fixed old view was showing.
    private fun keepShown(old: ServerView, n: ServerView) {
        // Only an opened or fixed view passes its shown state on; any other access starts afresh.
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
        // A placed server is shown as resolved, on the given vault or a new one.
        if (!r.unplaced) return ServerView(r, vault ?: vaultFor(r.config()))
        val shown = if (r.name.isBlank()) "A server" else r.name
        val v = ServerView(r.copy(name = shown), vault ?: vaultFor(r.copy(name = shown).config()))
        v.access = Access.NoPlace; v.loading = false
        return v
    }

    /** Called after each server has been opened by [refreshNow]. */
    internal var onRefreshed: ((ServerView) -> Unit)? = null

    private fun access(v: ServerView): ServerAccess = ServerAccess(v.vault, keyring)

    /** One [ServerAccess] per entry, created on first use and reused afterwards. */
    private fun accessFor(v: ServerView): ServerAccess =
        // An access made for a replaced row opens that row's vault, not this one's, so it is made
        // again for the row's own vault.
        accessOf[v.conn.id]?.takeIf { it.vault === v.vault } ?:
            access(v).also { a -> a.awaitAccount = { awaitingAccount(v.vault) }; accessOf[v.conn.id] = a }

    /** Whether a vault's open should wait for an account instead of being reported as failed. */
    private fun awaitingAccount(vault: ServerVault): Boolean {
        val id = vault.config.id
        if (memberNotReady(id)) return true
        if (keyring?.idOnly == true && link != null && vault.config.email.equals("vault@elberia.invalid", ignoreCase = true)) return true
        // The first refused open after the link has answered counts as waiting. retryRefused adds
        // the id to retried, so the next open reports the real result.
        if (linkAnswered && id !in retried) { refusedOnce.add(id); return true }
        return false
    }

    /** A member vault listed from the link that the server hasn't reported ready yet. */
    private fun memberNotReady(entryId: String): Boolean {
        val server = keyring?.server(entryId) ?: return false
        val sid = server.sid ?: return false
        return linkServers.any { it.serverId == sid && isMemberVault(it) && it.memberVault != "ready" }
    }

    /** Whether the server is still making the member vault behind this row. */
    fun beingMade(v: ServerView): Boolean = memberNotReady(v.conn.id)

    /** Opens the entries of member vaults the server reports ready and that aren't open yet. */
    private fun reopenMembers(list: List<VaultLinkServer>) {
        val k = keyring ?: return
        for (ls in list) {
            if (!isMemberVault(ls)) continue
            // The previous state is read and replaced before the ready check, so the first round
            // that sees "ready" has was != "ready" and always opens the entry.
            val was = memberStateSeen.put(ls.id, ls.memberVault) // was it already ready last time round
            if (ls.memberVault != "ready") continue
            for (e in entriesOf(k, ls)) {
                val v = serverView(e.id) ?: continue
                if (v.access is Access.Opened || v.access is Access.Fixed) {
                    startedVaults.remove(e.id)
                    continue
                }
                val started = e.id in startedVaults || v.access is Access.Problem || v.access is Access.WaitingForAccount
                // Already ready last round and not marked as started or failing means the entry
                // was handled before, so it is left alone.
                if (was == "ready" && !started) continue
                // Once ready, an entry is tried again at most every 20 seconds.
                val now = mono()
                // Never tried defaults to Long.MIN_VALUE / 2, so the difference stays far above 20
                // seconds without overflowing, and the first try always goes ahead.
                if (was == "ready" && now - (startedTriedAt[e.id] ?: (Long.MIN_VALUE / 2)) < 20_000) continue
                startedTriedAt[e.id] = now
                retried.remove(e.id); refusedOnce.remove(e.id)
                refreshNow(v)
                if (v.access is Access.Opened) { if (startedVaults.remove(e.id)) activity.add("Made ${ls.name}'s vault"); continue }
                if (started) KeyLog.info("vault ${e.id}: made by the server but not open yet (${v.access?.let { it::class.simpleName }}), trying again by itself")
            }
        }
    }

    /** Opens the given entries again, marking them as retried. */
    private fun retryRefused(ids: Set<String>) {
        for (id in ids) {
            refusedOnce.remove(id)
            retried.add(id)
            serverView(id)?.let { refresh(it) }
        }
    }

    /** Opens one server again in the background. */
    fun refresh(v: ServerView) {
        io { refreshNow(v) }
    }

    /** Pulls open vaults every 15 seconds while the screen is on, every 2 minutes off screen if the platform allows it. */
    fun freshTick() {
        if (screenOn) freshen(FRESH_ON_SCREEN_MS)
        else if (platform.keepsFreshOffScreen) freshen(FRESH_OFF_SCREEN_MS)
    }

    fun freshen(atLeastMs: Long) {
        // A call made while a run is active returns at once and is not queued.
        if (!freshGate.compareAndSet(false, true)) return
        quiet {
            // The gate is released even when freshenNow throws, otherwise no later freshen would
            // run.
            try { freshenNow(atLeastMs) } finally { freshGate.set(false) }
        }
    }
    private fun freshenNow(atLeastMs: Long) {
        for (v in servers.toList()) {
            // The loop runs over a snapshot, so rows removed from servers in the meantime are
            // skipped here.
            if (v !in servers || v.access !is Access.Opened || v.loading) continue // gone, not open, or still loading
            // Pulled items would replace the row's items, so a vault with an item under edit is
            // not pulled.
            if ((screen as? Screen.EditItem)?.id == v.conn.id) continue // an item of this vault is being edited
            val id = v.conn.id
            val fails = freshFails[id] ?: 0
            // After failures the wait doubles from 15 seconds, up to 5 minutes.
            val after = if (fails == 0) atLeastMs else maxOf(atLeastMs, minOf(FRESH_BACKOFF_MAX_MS, 15_000L shl minOf(fails, 8)))
            val last = freshAt[id]
            if (last != null && mono() - last < after) continue
            // The time is stamped before pulling, so a failed pull also waits before the next try.
            freshAt[id] = mono()
            val took = try {
                val t = v.vault.pullIfChanged()
                freshFails.remove(id)
                t
            } catch (e: Exception) { freshFails[id] = fails + 1; false }
            v.offline = v.vault.offline
            if (took) {
                v.access?.let { apply(v, it) }
                v.waiting = v.vault.waiting
                v.folderTick++
                sharing.changedElsewhere(v)
            }
        }
    }

    /** Opens one server and reports the result to the screen state. */
    private fun refreshNow(v: ServerView) {
        v.loading = true
        val a = try { accessFor(v).openFromConnector() } catch (e: Exception) { v.loading = false; throw e }
        apply(v, a)
        checkCopyNow(v)
        onRefreshed?.invoke(v)
    }

    /** Re-reads the link's servers and opens every entry, or only [only] if given. */
    fun refreshServers(only: ServerView? = null) {
        // Only one round at a time.
        if (!refreshGate.compareAndSet(false, true)) return
        refreshing = true
        val run = {
            try { runCatching { refreshLinksNow() }
                for (v in (only?.let { listOf(it) } ?: servers.toList())) runCatching { refreshNow(v) }.onFailure { KeyLog.info("vault ${v.conn.id}: open failed during refresh (${it::class.simpleName}: ${it.message})") }
            } finally {
                // Both flags are cleared in finally, so a thrown error cannot leave the round
                // marked as running.
                refreshing = false; refreshGate.set(false)
            }
        }
        // With one worker thread, refresh rounds queued here run one after another.
        if (inline) run() else worker.execute(run)
    }

    /** Copies the result of an open and the vault's current state onto its row. */
    private fun apply(v: ServerView, a: Access) {
        v.access = a
        // A successful open clears the hold-back state, so a later refusal is held back once
        // again.
        if (a is Access.Opened) { refusedOnce.remove(v.conn.id); retried.remove(v.conn.id) }
        val fresh = v.vault.items()
        val at = v.vault.syncedAt
        v.items = FirstSync.items(fresh, v.items, at, v.lastSync)
        v.lastSync = at
        if (FirstSync.done(v.items.isNotEmpty(), at, a is Access.Opened || a is Access.Fixed)) v.synced = true
        v.waiting = v.vault.waiting
        v.offline = v.vault.offline
        v.viaCopy = v.vault.viaCopy
        v.viaCopyAt = v.vault.viaCopyAt
        v.loading = false
        if (a is Access.Fixed) v.note = a.message
        if (a is Access.Opened) { tidy(v); machines.keepSoon(v) }
    }

    /** The ids this row is known by, for [Tidy]. */
    fun tidyContext(v: ServerView) = TidyContext(setOfNotNull(v.conn.id, v.linkId, v.conn.linkId)) { given ->
        contextName(v, given)
    }

    /** Moves pending items of an open vault into folders, resting 10 minutes after a stopped or failed run. */
    private fun tidy(v: ServerView) {
        try {
            if (!v.vault.isOpen || v.vault.offline || v.vault.viaCopy != null) return
            if (Tidy.pending(v.items).isEmpty()) return
            val id = v.conn.id
            // An entry with no stored time, or a stored 0, is tidied without waiting.
            if (wall() < (tidyAfter[id] ?: 0L)) return
            val r = Tidy.run(v.vault, tidyContext(v))
            // A stopped run rests the entry for 10 minutes; a completed run clears the wait.
            tidyAfter[id] = if (r.stopped) wall() + 600_000L else 0L
            if (r.tidied > 0) {
                activity.add("Tidied ${if (r.tidied == 1) "1 entry" else "${r.tidied} entries"} into folders for ${v.name}")
                v.items = v.vault.items()
                v.waiting = v.vault.waiting
                v.folderTick++
            }
        } catch (e: Exception) { tidyAfter[v.conn.id] = wall() + 600_000L }
    }

    /** Switches the row to asking for a typed password. */
    fun typeInstead(v: ServerView) { v.access = Access.NeedsPassword(0, null) }

    /** Tries a typed password on a server. */
    fun typePassword(v: ServerView, password: String) =
        io { apply(v, accessFor(v).type(password)) }

    /** Tries a code on the server, keeping only its digits. */
    fun typeCode(v: ServerView, code: String) = io {
        // For example, "123 456" is tried as "123456".
        apply(v, accessFor(v).withCode(code.filter { it.isDigit() }))
    }

    /** Tries again every server that is offline or unreachable, except one being edited. */
    fun retryUnreachable() = io {
        for (v in servers.toList()) {
            val editing = (screen as? Screen.EditItem)?.id == v.conn.id
            if (editing) continue
            // A vault shown from a copy is brought up to date from the standby first.
            if (v.viaCopy != null && v.vault.refreshFromStandby()) {
                v.items = v.vault.items()
                v.viaCopyAt = v.vault.viaCopyAt
                v.folderTick++
            }
            if (!v.offline && v.access !is Access.Unreachable) continue
            accessFor(v).retry()?.let { r ->
                val wasAway = v.offline
                apply(v, r)
                checkCopy(v)
                if (wasAway && r is Access.Opened && !r.offline) {
                    v.backLine = CopyText.backOn(v.name, r.report?.sent ?: 0)
                    v.backAt = wall()
                }
            }
        }
    }

    /** Saves one item in the background. */
    fun save(v: ServerView, item: VaultItem) {
        io { saveNow(v, item) }
    }
    private fun saveNow(v: ServerView, item: VaultItem): Saved {
        var r = v.vault.save(item)
        // The vault makes a new item outside any folder, so it is filed in its folder after.
        if (item.id.isEmpty() && item.folderId.isNotEmpty() && r is Saved.Done) r = v.vault.save(r.item.copy(folderId = item.folderId))
        v.note = when (r) {
            is Saved.ServerWon -> {
                if (r.keptAs != null) "Someone else changed ${r.name} at the same time. Theirs was kept, and yours is saved as ${r.keptAs} in your own passwords." else "The server had a newer version of ${r.name}, so that one was kept."
            }
            is Saved.ReadOnly -> "${r.name} is shared with you to read only, so it wasn't changed."
            else -> null
        }
        // The row is updated from the vault whatever the save result was, including ServerWon and
        // ReadOnly.
        v.items = v.vault.items()
        v.waiting = v.vault.waiting
        v.offline = v.vault.offline
        v.viaCopy = v.vault.viaCopy
        v.viaCopyAt = v.vault.viaCopyAt
        return r
    }

    fun saveNewLogin(l: NewLogin): String? {
        keyring ?: return null
        val targets = servers.map { v ->
            SaveTarget(v.conn.id, fullName(v), v.access is Access.Opened && !v.loading, v.items)
        }
        val plan = SaveRules.plan(targets, l)
        val item = (plan as? SaveRules.Plan.Add)?.item ?: (plan as? SaveRules.Plan.Update)?.item
        val id = when (plan) {
            is SaveRules.Plan.Add -> plan.target
            is SaveRules.Plan.Update -> plan.target
            is SaveRules.Plan.Same -> plan.target
            else -> null
        }
        val v = servers.firstOrNull { it.conn.id == id }
        // Only Add and Update carry an item, and both set id, so v is looked up by a real target
        // here.
        if (item != null) saveNow(v!!, item)
        // v is null for plans other than Add, Update and Same, so the message is built without a
        // server name.
        return SaveRules.say(plan, v?.name)
    }

    /** Keeping a sign-in found on a page: save it as a new login or as an update to
     *  one. The rule is [SaveRules.signIn]; this only carries out the one it picks. */
    fun saveSignIn(
        loginId: String,
        name: String,
        username: String,
        site: String,
        password: String,
        totp: String? = null,
    ): String? {
        keyring ?: return null
        val targets = servers.map { v ->
            SaveTarget(v.conn.id, fullName(v), v.access is Access.Opened && !v.loading, v.items)
        }
        val plan = SaveRules.signIn(targets, loginId, name, username, site, password, totp)
        val item = (plan as? SaveRules.Plan.Add)?.item ?: (plan as? SaveRules.Plan.Update)?.item
        val id = when (plan) {
            is SaveRules.Plan.Add -> plan.target
            is SaveRules.Plan.Update -> plan.target
            is SaveRules.Plan.Same -> plan.target
            else -> return null
        }
        val v = servers.firstOrNull { it.conn.id == id } ?: return null
        // A Same plan has no item: nothing is saved, no activity line is added, and the empty
        // message is returned.
        val done = item?.let { saveNow(v, it) } ?: return ""
        activity.add("Kept the sign-in for ${v.name}")
        // An empty string means saved with nothing to say; Waiting means the save is queued until
        // the server can take it.
        return if (done is Saved.Waiting) "Waiting to save to ${v.name}" else ""
    }

    /** The add-a-site action: adds [site] to an editable login with this id.
     *  Returns the message to show, or null when no editable login has this id or
     *  the site has no host. */
    fun addSiteToLogin(loginId: String, site: String): String? {
        keyring ?: return null
        val v = servers.firstOrNull { s ->
            s.access is Access.Opened && !s.loading && s.items.any {
                // Editable means not shared through an organization and not a local item.
                it.id == loginId && it.orgId.isEmpty() && !it.isLocal
            }
        } ?: return null
        // Cannot fail, since v was picked for holding an item with this id.
        val old = v.items.first { it.id == loginId }
        val host = WebMatch.hostOf(site)?.removePrefix("www.") ?: return null
        if (old.sites.any { it.trim().lowercase().trimEnd('/') == site.trim().lowercase().trimEnd('/') }) {
            return "$host is already saved for ${old.name.ifBlank { "this login" }}"
        }
        saveNow(v, old.copy(moreUris = old.moreUris + site))
        return "Saved $host for ${old.name.ifBlank { "this login" }}"
    }

    /** The state of the first third-party browser, when the autofill switch names one. */
    fun browserState(): AutofillPrompt.ThirdParty? =
        platform.autofill?.takeIf { it.browserName != null }?.browsers()?.firstOrNull()?.state

    /** Whether the card for setting up autofill in the browser is due now. */
    private fun browserCardDue(now: Long): Boolean {
        // A missing or unreadable close time counts as 0, as if the card was never closed.
        return AutofillPrompt.browserCardDue(browserState(), setting("autofillbrowser") == "done", setting("autofillbrowserclosed")?.toLongOrNull() ?: 0L, now)
    }

    fun checkAutofillAsk(now: Long = wall()) {
        val sw = platform.autofill ?: return
        // A prompt already showing is not replaced.
        if (autofillStep != AutofillStep.NONE) return
        when {
            // The ask prompt wins. The browser card is only considered once autofill is on.
            AutofillPrompt.due(
                sw.supported, sw.isOn,
                setting("autofillasked")?.toLongOrNull() ?: 0L, now,
            ) -> autofillStep = AutofillStep.ASK
            sw.supported && sw.isOn && browserCardDue(now) ->
                autofillStep = AutofillStep.BROWSER
        }
    }

    /** "Not now": record the time so the prompt stays away for a while. */
    fun autofillNotNow() {
        putSetting("autofillasked", wall().toString())
        autofillStep = AutofillStep.NONE
    }

    /** "I turned it on": move on to the browser card when it is due, else close. */
    fun autofillIsNowOn() {
        if (autofillStep != AutofillStep.ASK) return
        autofillStep = if (browserCardDue(wall())) AutofillStep.BROWSER else AutofillStep.NONE
    }

    /** "Browser set up": one flag settles the card for good. Moves the card on to
     *  the all-set note rather than closing it. */
    fun autofillBrowserIsOn() {
        if (autofillStep != AutofillStep.BROWSER) return
        putSetting("autofillbrowser", "done")
        autofillStep = AutofillStep.ALL_SET
    }

    /** "Not set up": the card is done with for good, without moving on. */
    fun autofillBrowserDone() {
        putSetting("autofillbrowser", "done")
        autofillStep = AutofillStep.NONE
    }

    /** "Later": record the time so the card stays away for a while. */
    fun autofillBrowserLater() {
        putSetting("autofillbrowserclosed", wall().toString())
        autofillStep = AutofillStep.NONE
    }

    /** Dismissing the all-set note just closes it. */
    fun autofillAllSetClose() { autofillStep = AutofillStep.NONE }

    /** Checks every server that has copy locations configured. */
    fun checkAllCopies() {
        // Iterates a copy, so changes to servers during the checks do not disturb the loop.
        for (v in servers.toList()) {
            if (v.conn.copies.isNotEmpty()) checkCopy(v)
        }
    }

    /** One line per copy location of each server with copies; null when there is
     *  neither a backup nor a copy to speak of. */
    fun backupSummary(): BackupSummary? {
        val kept = servers.filter { it.conn.copies.isNotEmpty() }
        if (backupName == null && kept.isEmpty()) return null
        return CopyText.summary(
            kept.flatMap { v ->
                if (v.standbyLines.isEmpty()) {
                    // With no standby lines, the server gets a single line for its vault copy.
                    listOf(Triple(v.name, v.conn.vaultCopy!!.backupName, v.copyLine))
                } else {
                    v.standbyLines.map { (ep, l) -> Triple(v.name, ep.backupName, l) }
                }
            },
            backupName != null && backupPending,
            backupLabel,
        )
    }

    /** Whether this device shares a private network with the server's vault copy;
     *  null when there is no vault copy. */
    fun vpnUp(v: ServerView): Boolean? =
        v.conn.vaultCopy?.let { onSamePrivateNetwork(it.address) }

    /** Sends this device's public key to the server; offers the manual allow when
     *  that does not go through. */
    fun allowThisDevice(v: ServerView) { io {
        // Make sure the device key exists before its public half is sent.
        deviceKey()
        val id = v.linkId
        val l = link
        // Clears the last attempt's message before trying again.
        deviceMessage.remove(v.conn.id)
        fun manual(message: String) {
            deviceManual[v.conn.id] = true
            // "no-link" is not a message to show.
            if (message != "no-link") deviceMessage[v.conn.id] = message
        }
        // With no link or no link id, the manual allow is offered with no message.
        val r = if (l == null || id == null) "no-link"
            else l.allowDeviceKey(id, ownPublic, deviceName)
        // Null means the key went through: the manual offer is withdrawn and devices are connected
        // as root.
        if (r == null) {
            deviceManual.remove(v.conn.id)
            connectDevices(v, "root")
        } else manual(r)
    } }

    // Runs a folder change on the server, then reloads the items. An unreachable
    // server gets a notice instead.
    private fun folderChange(v: ServerView, work: () -> Unit) = io {
        try {
            work()
            // Reloaded after the change so the list shows what the server now holds.
            v.items = v.vault.items()
            // Bumped so the list redraws even when the reloaded items compare equal.
            v.folderTick++
            v.offline = v.vault.offline
        } catch (e: IOException) {
            // Only IOException is handled here; the offline flag is refreshed even on failure.
            v.offline = v.vault.offline
            notice = "Can't reach ${v.name} right now. Folders are changed on the " +
                "server, so try again when it answers."
        }
    }

    fun createFolder(v: ServerView, name: String, then: (String) -> Unit = {}) =
        folderChange(v) { then(v.vault.createFolder(name)) }

    fun renameFolder(v: ServerView, id: String, name: String) =
        folderChange(v) { v.vault.renameFolder(id, name) }

    fun deleteFolder(v: ServerView, id: String) {
        folderChange(v) {
            v.vault.deleteFolder(id)
        }
    }

    fun deleteEverything(v: ServerView, serverItems: Boolean, folders: Boolean) {
        // Deleting needs a live server connection. Offline or via a copy, only the message below
        // is set.
        if (!v.offline && v.viaCopy == null) {
            v.wipeResult = null
            io {
                val plan = v.vault.wipePlan(serverItems, folders)
                try {
                    // The total counts entries and folders. For example, 3 entries and 2 folders
                    // gives "Deleting 0 of 5…".
                    v.wipeLine = "Deleting 0 of ${plan.items.size + plan.folders.size}\u2026"
                    v.vault.deleteEverything(plan) { done, total ->
                        v.wipeLine = "Deleting $done of $total\u2026"
                    }
                    v.wipeResult = "Deleted ${plan.items.size} " +
                        (if (plan.items.size == 1) "entry" else "entries") +
                        (if (folders) " and ${plan.folders.size} " + (if (plan.folders.size == 1) "folder" else "folders") else "") +
                        "."
                } catch (e: IOException) {
                    // Deletion stops at the failing step. Earlier deletions are not undone.
                    v.wipeResult = "Stopped: ${v.name} stopped answering. What was deleted stays deleted. Try again when it answers."
                } catch (e: ServerRefused) {
                    v.wipeResult = "Stopped: ${v.name} refused (${e.message?.take(80)}). What was deleted stays deleted."
                }
                // This runs after success or either caught failure, so the screen reflects
                // whatever is now on the server.
                v.wipeLine = null
                v.items = v.vault.items()
                v.folderTick = v.folderTick + 1
                v.waiting = v.vault.waiting
                v.offline = v.vault.offline
                v.viaCopy = v.vault.viaCopy
                v.viaCopyAt = v.vault.viaCopyAt
            }
            return
        }
        v.wipeResult = "Can't reach ${v.name} right now. Everything is deleted on the server, so try again when it answers."
    }

    fun startSelect(v: ServerView, id: String? = null) {
        v.selecting = true
        // This check keeps the selection free of duplicates.
        if (id != null && !v.selected.contains(id)) {
            v.selected.add(id)
        }
    }

    fun endSelect(v: ServerView) {
        v.selecting = false
        v.selected.clear()
    }

    fun toggleSelected(v: ServerView, id: String) {
        // remove returns false when the id was absent, so a single call both removes and adds.
        if (!v.selected.remove(id)) {
            v.selected.add(id)
        }
    }

    fun setSelected(v: ServerView, ids: Collection<String>, on: Boolean) {
        // Removing first keeps addAll from duplicating ids that were already selected.
        v.selected.removeAll(ids.toSet())
        if (on) {
            v.selected.addAll(ids)
        }
    }

    fun deleteSelected(v: ServerView, serverItems: Boolean) {
        val made = v.items.filter { v.selected.contains(it.id) && it.kind.isServerItem }.map { it.id }.toSet()
        val orgs = v.items.filter { v.selected.contains(it.id) && it.orgId.isNotEmpty() }.map { it.id }.toSet()
        // Organisation entries are never deleted from here; server-made ones only when asked for.
        val ids = v.selected.filter { !orgs.contains(it) && (serverItems || !made.contains(it)) }
        if (!v.offline && v.viaCopy == null) {
            io {
                try {
                    v.wipeLine = "Deleting 0 of ${ids.size}\u2026"
                    v.vault.deleteEverything(ServerVault.Wipe(ids, emptyList())) { done, total ->
                        v.wipeLine = "Deleting $done of $total\u2026"
                    }
                    // The kept count covers only selected server-made entries.
                    v.note = "Deleted ${ids.size} " + (if (ids.size == 1) "entry" else "entries") + "." +
                        (if (!serverItems && made.isNotEmpty()) " ${made.size} made by ZalvoTix " + (if (made.size == 1) "is" else "are") + " kept." else "")
                } catch (e: IOException) {
                    v.note = "Stopped: ${v.name} stopped answering. What was deleted stays deleted."
                } catch (e: ServerRefused) {
                    v.note = "Stopped: ${v.name} refused (${e.message?.take(80)}). What was deleted stays deleted."
                }
                v.wipeLine = null
                v.selecting = false
                v.selected.clear()
                v.items = v.vault.items()
                v.waiting = v.vault.waiting
                v.offline = v.vault.offline
                v.viaCopy = v.vault.viaCopy
                v.viaCopyAt = v.vault.viaCopyAt
            }
            return
        }
        v.note = "Can't reach ${v.name} right now. Entries are deleted on the server, so try again when it answers."
    }

    fun moveSelected(v: ServerView, folderId: String) {
        // This snapshot is taken before the background work, so selection changes meanwhile do not
        // alter what is moved.
        val ids = v.selected.toList()
        io {
            val byId = v.items.associateBy { it.id }
            var moved = 0
            for (id in ids) {
                // Ids no longer in the list, or already in the target folder, are not saved again.
                byId[id]?.takeIf { it.folderId != folderId }?.let {
                    v.vault.save(it.copy(folderId = folderId))
                    moved++
                }
            }
            v.items = v.vault.items()
            v.waiting = v.vault.waiting
            v.offline = v.vault.offline
            v.viaCopy = v.vault.viaCopy
            v.viaCopyAt = v.vault.viaCopyAt
            v.folderTick = v.folderTick + 1
            v.note = "Moved $moved " + (if (moved == 1) "entry" else "entries") + "."
            v.selecting = false
            v.selected.clear()
        }
    }

    fun delete(v: ServerView, id: String) {
        io {
            val saved = v.vault.delete(id)
            (saved as? Saved.ReadOnly)?.let {
                v.note = "${it.name} is shared with you, so only whoever runs the share can delete it."
            }
            v.items = v.vault.items()
            v.waiting = v.vault.waiting
            v.offline = v.vault.offline
            v.viaCopy = v.vault.viaCopy
            v.viaCopyAt = v.vault.viaCopyAt
        }
    }

    fun keepSeparate(v: ServerView) {
        io {
            keyring?.keepSeparate(v.conn.id)
            reloadConn(v)
        }
    }

    /** Rebuilds the row for [v] from the keyring, carrying over what the screen already knows. */
    private fun reloadConn(v: ServerView, vault: ServerVault = v.vault) {
        val i = servers.indexOf(v)
        keyring?.server(v.conn.id)?.let { c ->
            if (i >= 0) {
                // The row is replaced rather than edited in place. If the row is gone from the
                // list (index -1), nothing is replaced.
                servers[i] = viewOf(keyring!!, c, vault).also { n ->
                    n.access = v.access
                    n.items = v.items
                    n.waiting = v.waiting
                    n.offline = v.offline
                    n.viaCopy = v.viaCopy
                    n.viaCopyAt = v.viaCopyAt
                    n.backLine = v.backLine
                    n.backAt = v.backAt
                    n.copyLine = v.copyLine
                    // Carried over so replacing the row does not restart the 30-minute failure
                    // clock.
                    n.copyBadSince.putAll(v.copyBadSince)
                    n.standbyLines.addAll(v.standbyLines)
                    n.copyOffer = v.copyOffer
                    n.linkId = v.linkId
                    n.note = v.note
                    n.loading = false
                }
            }
        }
    }

    fun checkCopy(v: ServerView) {
        io {
            checkCopyNow(v)
        }
    }

    private fun checkCopyNow(v: ServerView) {
        val eps = v.conn.copies
        if (eps.isEmpty()) {
            v.copyLine = null
            v.standbyLines.clear()
            return
        }
        // Read once, so every copy is compared against the same revision and time.
        val main = v.vault.mainRevision()
        val now = wall()
        val lines = eps.map { ep ->
            val r = VaultCopyClient(copyHttp(ep)).status(ep)
            // Failure times are tracked per address and port, so two copies on one host are timed
            // separately.
            val key = "${ep.address}:${ep.port}"
            val line = CopyCheck.line(r, main, now)
            if (r !is Unreachable && r !is Refused && r !is Unusable) {
                // Any usable answer clears the failure time, so the next failure starts a fresh
                // 30-minute wait.
                v.copyBadSince.remove(key)
                ep to line
            } else {
                // A failing copy only gets its line once it has been failing for a while.
                val since = v.copyBadSince.getOrPut(key) { now }
                // 1800000 ms is 30 minutes. Until a copy has failed for that long its line stays
                // null, so short outages show nothing.
                ep to (if (now - since >= 1800000L) line else null)
            }
        }
        v.standbyLines.clear()
        v.standbyLines.addAll(lines)
        // Safe because the empty case returned above. The headline always follows the first
        // configured copy.
        v.copyLine = lines.first().second
        // A wrong certificate overrides the first copy's line, even while that line is still held
        // back as null.
        if (v.vault.copyCertificateWrong) {
            if (v.copyLine?.health != CopyHealth.WRONG_CERTIFICATE) {
                v.copyLine = CopyLine(CopyHealth.WRONG_CERTIFICATE, CopyTone.AMBER)
            }
        }
    }

    private val declinedFile: File
        get() = File(platform.dataDir, "copy-declined.txt")

    /** The declined connection ids, one per line; an unreadable file counts as none. */
    private fun declined(): Set<String> =
        runCatching {
            // Blank lines and surrounding spaces are ignored, and repeated ids collapse into one.
            declinedFile.readLines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        }.getOrDefault(emptySet())

    val copyOffered: List<ServerView>
        get() = servers.filter {
            // An offer appears only when a copy is possible, none is configured yet, and it was
            // not declined.
            it.copyOffer == "possible" && it.conn.copies.isEmpty() && !declinedNow.contains(it.conn.id)
        }

    // --- Optional backup vault servers ---

    /** Reads the ZalvoTix app's server list, matches each server here to its row, takes over the
     *  copy offer and standbys it lists, then starts the automatic copy-up where one is due. */
    fun loadCopyOffers() = io {
        val l = link ?: return@io
        // A failed or empty read leaves every view as it was.
        val rows = (try { l.servers() } catch (e: Exception) { null }) ?: return@io
        for (v in servers) {
            // The first row matching by host, name or vault address wins.
            val row = rows.firstOrNull { it.address == hostOf(v.conn.addresses.first()) || it.name == v.conn.name || vaultAddress(it) == v.conn.addresses.first() }
            v.linkId = row?.id
            // With no matching row, the server is marked "none" and its link id cleared.
            v.copyOffer = row?.vaultCopy ?: "none"
            rememberLink(v, row?.id)
            if (row != null) adoptStandbys(v, row)
        }
        // Start the copy-up for every offered server. A failed one is retried with growing pauses
        // (autoCopyWait), counted from its first try.
        val now = mono()
        // Iterate a snapshot, since turnCopy changes copyOffer while the loop runs.
        for (v in copyOffered.toList()) {
            val tries = autoCopyTries[v.conn.id] ?: 0
            // The first try always runs. After that a server waits autoCopyWait(tries) from its
            // latest try, because autoCopyAt is overwritten on every try, not only the first.
            if (tries > 0 && now - (autoCopyAt[v.conn.id] ?: 0L) < autoCopyWait(tries)) continue
            autoCopyTries[v.conn.id] = tries + 1
            autoCopyAt[v.conn.id] = now
            turnCopy(v, "on")
        }
    }

    /** Takes the standby servers the ZalvoTix app lists for this server as its copy endpoints.
     *  An empty list is ignored where it can't be a standby list or there's nothing to replace. */
    private fun adoptStandbys(v: ServerView, row: VaultLinkServer) {
        val k = keyring ?: return
        // Sorting by id gives a stable order for the equality check below. Standbys
        // CopyEndpoint.of rejects are dropped.
        val standby = row.standbys.sortedBy { it.id }.mapNotNull {
            CopyEndpoint.of(it.address, it.port, it.certSha256, it.name.ifBlank { backupLabel }, it.id, it.app)
        }
        if (standby.isEmpty() && row.vaultCopy == "on" && v.conn.copies.any { it.id.isBlank() }) return  // not a standby list: leave the backups as they are
        if (standby.isEmpty() && v.conn.copies.isEmpty()) return                                               // nothing to replace: don't write a no-op
        if (standby == v.conn.copies) return                                                                   // already adopted: don't rewrite every cycle
        k.setCopies(v.conn.id, standby)
        v.vault.setStandbys(k.server(v.conn.id)?.standbysForAccount().orEmpty())
        reloadConn(v)
        serverView(v.conn.id)?.let {
            checkCopy(it)
            it.vault.writeStandbyList(standby)
        }
    }

    /** Sets the copy endpoints of one server to the list given and reloads its view. */
    internal fun setStandbyFor(id: String, list: List<CopyEndpoint>) {
        val k = keyring ?: return
        k.setCopies(id, list)
        servers.firstOrNull { it.conn.id == id }?.let {
            it.vault.setStandbys(k.server(id)?.standbysForAccount().orEmpty())
            reloadConn(it)
        }
    }

    /** If an automatic copy-up is due for a retry, run the offers scan again. */
    private fun autoCopyRetry() {
        val now = mono()
        // This uses the same due test as loadCopyOffers, so servers with no try yet never trigger
        // a rescan from here.
        if (copyOffered.any { (autoCopyTries[it.conn.id] ?: 0).let { t -> t > 0 && now - (autoCopyAt[it.conn.id] ?: 0L) >= autoCopyWait(t) } }) loadCopyOffers()
    }

    /** "No, I'll do this on the phone myself": don't ask again for the offered servers. Persisted so
     *  the prompt doesn't come back with every restart. */
    fun declineOffer() {
        val next = declined() + copyOffered.map { it.conn.id }
        declinedNow = next
        // A failed write is ignored, so the decline holds only until restart.
        runCatching { PrivateFiles.atomic(declinedFile, next.joinToString("\n") + "\n") }
    }

    /** Sign a copy of one server up for the offered backup vault, straight away. */
    fun keepCopy(v: ServerView) = io { turnCopy(v, "on") }
    /** Stop keeping that server's copy there. */
    fun stopCopy(v: ServerView) = io { turnCopy(v, "off") }
    /** Yes, for every server at once. */
    fun keepCopyAll() = io { for (v in copyOffered.toList()) turnCopy(v, "on") }

    /** "Set copy up again": turn the copy off and, only if that was confirmed, on again, as one
     *  worker task. */
    fun setCopyUpAgain(v: ServerView) = io {
        // Only re-enable after a confirmed "off", so a failed stop leaves the old copy untouched.
        if (turnCopy(v, "off")) turnCopy(v, "on")
    }

    /** Asks the ZalvoTix app to turn this server's copy at the backup vault on or off, and records
     *  the result here. Returns whether the app confirmed it. */
    private fun turnCopy(v: ServerView, action: String): Boolean {
        val l = link
        v.copyBusy = true
        v.copyMessage = null
        // Matching may have failed at the last scan, so try the app's list once more before giving
        // up.
        if (v.linkId == null && l != null) {
            val rows = try { l.servers() } catch (e: Exception) { null }
            val match = rows?.firstOrNull { it.address == hostOf(v.conn.addresses.first()) || it.name == v.conn.name || vaultAddress(it) == v.conn.addresses.first() }
            if (match != null) v.linkId = match.id
        }
        val id = v.linkId
        try {
            if (l == null || id == null) {
                v.copyMessage = "Open the ZalvoTix app and add this server there first."
                return false
            }
            val reply = try { l.vaultCopy(id, action) } catch (e: Exception) { null }
            if (reply == null) {
                v.copyMessage = "Couldn't reach the ZalvoTix app. Open it, then try again."
                return false
            }
            if (!reply.ok) {
                // refused and locked get the same advice.
                v.copyMessage = when (val e = reply.error) {
                    // A missing error code gets the same advice as refused and locked.
                    null, "refused", "locked" -> "The ZalvoTix app isn't ready. Open it, then try again."
                    else -> e
                }
                return false
            }
            if (action == "off") {
                // "off" clears every copy endpoint of this server, standbys included.
                keyring?.setCopies(v.conn.id, emptyList())
                v.vault.setStandbys(emptyList())
                v.copyOffer = "possible"
                v.copyLine = null
                v.standbyLines.clear()
                reloadConn(v)
                activity.add("Stopped keeping a copy of ${v.name}")
                return true
            }
            val copy = CopyEndpoint.of(reply.address, reply.port, reply.certSha256, backupLabel)
            if (copy == null) {
                v.copyMessage = "The ZalvoTix app's answer wasn't understood. Nothing was changed here."
                return false
            }
            keyring?.let {
                // Drop any endpoint at the same address and port before appending, so a repeated
                // "on" replaces that entry instead of duplicating it. The new copy goes last.
                it.setCopies(v.conn.id, it.server(v.conn.id)?.copies.orEmpty().filterNot { c -> c.address == copy.address && c.port == copy.port } + copy)
                v.vault.setStandbys(it.server(v.conn.id)?.standbysForAccount().orEmpty())
            }
            v.copyOffer = "on"
            reloadConn(v)
            activity.add("Keeping a copy of ${v.name} on ${copy.backupName}")
            serverView(v.conn.id)?.let { checkCopy(it) }
            return true
        } finally {
            v.copyBusy = false
            // The caller may hold a view from before a reload rebuilt the list: mirror busy and
            // message onto the current one too.
            serverView(v.conn.id)?.takeIf { it !== v }?.let {
                it.copyBusy = false
                it.copyMessage = v.copyMessage
            }
        }
    }

    /** Runs work on the worker, or straight away when inline; an exception it throws is dropped. */
    private fun quiet(work: () -> Unit) {
        // Inline work runs on the caller's thread, and its exceptions reach the caller uncaught.
        if (inline) work() else worker.execute {
            try {
                work()
            } catch (e: Exception) {
            }
        }
    }

    fun refreshLinks() = quiet { refreshLinksNow() }

    /** Last logged link-list signature. */
    private var loggedList: String? = null
    /** One link sweep: reads the app's server list and runs every follow-up step on it. */
    private fun refreshLinksNow() {
        val l = link ?: return
        // Any exception from the link counts as no answer. The list stays null, the shown servers
        // are kept and every follow-up step is skipped.
        val list = try {
            l.servers()
        } catch (e: Exception) {
            null
        }
        linkAnswered = list != null
        // Snapshot of entries refused when the sweep starts. Later steps may change refusedOnce,
        // but pullForRefused and retryRefused still see the snapshot. It is empty when the link
        // gave no answer.
        val held = if (list != null) refusedOnce.toSet() else emptySet()
        // First sight of each listed server.
        list?.forEach { ls -> firstSeenAt.getOrPut(ls.id) { mono() } }
        // The state list is replaced only when its content differs, so its observers are not
        // notified on an unchanged list.
        if (list != null && list != linkServers.toList()) {
            linkServers.clear()
            linkServers.addAll(list)
        }
        // Drop a found state that no longer matches whether the member vault is ready.
        list?.forEach { ls ->
            if (isMemberVault(ls)) {
                val f = linkFound[ls.id]
                if ((f == Found.VAULT && ls.memberVault != "ready")
                    || (f == Found.NONE && ls.memberVault == "ready")) linkFound.remove(ls.id)
            }
        }
        if (list != null) {
            learnFromLink(list)
            adoptLate(list)
            askWhere()
            probeLinked()
            autoPick()
            autoSetUp()
            autoBackup()
            autoCopyRetry()
            checkJoin()
            healKeyring()
            repickEntries()
            placeAll()
            forgotFlow()
            reopenMembers(list)
            // Read the kept Keyring for refused entries before retrying them.
            pullForRefused(held)
            retryRefused(held)
        }
    }

    /** For each entry whose saved password was refused, reads the Keyring kept on its
     *  ready member vault, at most once per 20 seconds per server, and reloads the
     *  entries when that merged anything. */
    private fun pullForRefused(held: Set<String>) {
        val k = keyring ?: return
        val main = mainPw ?: return
        val l = link ?: return
        if (!keepKeyring) return
        val refused = servers.filter {
            it.conn.id in held || it.conn.id in refusedOnce || it.access is Access.NeedsPassword
        }
        var merged = false
        for (v in refused) {
            val e = k.server(v.conn.id) ?: continue
            val sid = e.sid ?: continue
            val ls = linkServers.firstOrNull { it.serverId == sid && membersOwn(it) } ?: continue
            if (ls.memberVault != "ready") continue
            val now = mono()
            // A server never pulled falls back to half of Long.MIN_VALUE, so "now" minus it stays
            // positive and passes the 20-second gap without overflowing, as the full minimum
            // would.
            if (now - (refusedPullAt[sid] ?: (Long.MIN_VALUE / 2)) < 20_000L) continue
            refusedPullAt[sid] = now
            val o = try {
                KeyringKeeper(k, carrier(l), main).pull(sid)
            } catch (ex: Exception) {
                KeptOutcome(Kept.FAILED, "Can't reach it now.")
            }
            // The pulled Keyring changed this entry's password: drop the vault's copy
            // so the entry is retried with the newer one.
            val newer = o.merged && k.server(e.id)?.password != e.password
            KeyLog.info(
                "vault ${e.id}: saved password refused, the Keyring kept on server $sid" +
                    " was read: ${o.state}" + if (newer) ", it holds a newer password" else "",
            )
            if (newer) {
                v.vault.forgetCopy()
                // Clearing the retried mark lets retryRefused try this entry again with the newer
                // password.
                retried.remove(e.id)
                merged = true
            } else if (o.merged) merged = true
        }
        if (merged) {
            // Reloading rebuilds the entries from the Keyring, so the link list is taught again
            // afterwards.
            loadServers(k)
            learnFromLink(linkServers.toList())
        }
    }

    /** The entries one link-listed server stands for: by its server id or a former one,
     *  then by its link id, then by address or name. */
    private fun entriesOf(k: Keyring, ls: VaultLinkServer): List<ConnServer> {
        ls.serverId?.takeIf { it.isNotBlank() }?.let { sid ->
            val hit = k.servers.filter { e ->
                val s = e.sid
                // A former server id still matches, so entries survive a server id change.
                s != null && (s == sid || s in ls.formerIds)
            }
            if (hit.isNotEmpty()) return hit
        }
        // Backlinked to the link id.
        val byLink = k.servers.filter { e -> e.linkId == ls.id }
        if (byLink.isNotEmpty()) return byLink
        // Last resort: a placed entry with the same address or name.
        val address = vaultAddress(ls)
        return k.servers.filter { e ->
            val r = k.resolve(e)
            // Unplaced entries never match by address or name.
            !r.unplaced && ((address != null && r.addresses.any { it == address }) ||
                r.name == ls.name)
        }
    }

    /** Teaches the Keyring what the app lists: each entry owned by a listed server gets
     *  its server id, placement and account. */
    private fun learnFromLink(list: List<VaultLinkServer>) {
        val k = keyring ?: return
        logList(list)
        // Each entry answers to exactly one link row.
        val owner = LinkPick.owners(list, { it.serverId.orEmpty() }, { ls -> teachableFrom(k, ls) })
        for (ls in list) {
            val sid = ls.serverId?.takeIf { it.isNotBlank() }
            val mine = teachableFrom(k, ls).filter { e -> owner[e.id] === ls }
            for (e0 in mine) {
                val known = e0.sid
                val e = if (sid != null && known != sid) {
                    k.put(e0.copy(sid = sid))
                    // If the entry is gone after the id change, it is skipped.
                    val fresh = k.server(e0.id) ?: continue
                    KeyLog.info(
                        "entry ${e0.id} matched server $sid, its id was " +
                            if (known == null) "not known yet" else "an older one",
                    )
                    fresh
                } else e0
                // A server listed again is no longer counted as hidden.
                sid?.let { hiddenSids.remove(it) }
                // The entry's own mail, unless it is the placeholder account.
                val kept = k.resolve(e).email.takeIf {
                    // The placeholder address is never kept as the entry's own mail. It is only
                    // used below when no account is known at all.
                    it.isNotBlank() && !it.equals("vault@elberia.invalid", ignoreCase = true)
                }
                if (k.noteSeen(
                        e.id,
                        AppSeen(
                            sid ?: e.sid, keptTitle(ls), vaultAddress(ls),
                            accountFor(ls) ?: kept ?: "vault@elberia.invalid",
                            ls.vaultCertSha256, ls.owned, ls.keyringKept,
                        ),
                    )) KeyLog.info(
                    "entry ${e.id} placed from the app's list (server ${sid ?: ls.id})",
                )
                accountFor(ls)?.let { k.noteAccount(e.id, it) }
            }
        }
        reopenWhereAccountChanged(k)
        // Hide entries whose servers the app no longer lists.
        hideGone(k, list)
        placeFound()
    }

    /** Logs the link list once per distinct signature. */
    private fun logList(list: List<VaultLinkServer>) {
        // The signature covers only id, server id and owned. Changes to other fields are not
        // logged again.
        val sig = list.joinToString(",") { "${it.id}:${it.serverId}:${it.owned}" }
        if (sig == loggedList) return
        loggedList = sig
        KeyLog.info(
            "link list received: ${list.size} servers (${list.count { it.owned }} owned)",
        )
    }

    /** Hides placed entries the app no longer lists; the vault and its password stay. */
    private fun hideGone(k: Keyring, list: List<VaultLinkServer>) {
        val listed = list.flatMap { entriesOf(k, it) }.map { it.id }.toSet()
        val candidates = k.places?.listPlaced() ?: emptyList()
        // Only rows that carry a server id are counted for goneWatch.
        val gone = goneWatch.pass(candidates, listed, list.count { !it.serverId.isNullOrBlank() })
        for (id in gone) {
            val sid = k.server(id)?.sid
            // The view and the access are dropped only when the entry was actually unplaced.
            if (k.unplace(id)) {
                servers.removeAll { it.conn.id == id }
                accessOf.remove(id)
                if (sid != null) hiddenSids.add(sid)
                KeyLog.info("entry $id hidden: the app no longer lists its server " +
                    "(${sid ?: "no id"}); the vault and its password are kept")
            }
        }
        // The count covers every unplaced entry, not just those hidden in this pass.
        if (gone.isNotEmpty()) notHere = k.servers.count { k.resolve(it).unplaced }
    }

    /**
     * For servers that joined the link after the Keyring was opened: read the kept Keyring
     * once, and failing that, teach an entry without a server id which server it is.
     */
    private fun adoptLate(list: List<VaultLinkServer>) {
        val k = keyring ?: return
        val main = mainPw ?: return
        val l = link ?: return
        var again = false
        for (ls in list) {
            val sid = ls.serverId?.takeIf { it.isNotBlank() } ?: continue
            if (keepsMine(ls) && entriesOf(k, ls).isEmpty()) {
                val now = mono()
                if (pulled[sid] != PullResult.OPENED) {
                    // "Never" sits far enough in the past that the first try always runs.
                    if (now - (pulledAt[sid] ?: (Long.MIN_VALUE / 2)) >= LATE_PULL_MS) {
                        // Stamped before the pull, so a pull that throws or fails still waits 20 s
                        // before the next try.
                        pulledAt[sid] = now
                        val outcome = try {
                            KeyringKeeper(k, carrier(l), main).pull(sid)
                        } catch (e: Exception) {
                            // A thrown error becomes a failed outcome, so one unreachable server
                            // does not stop the loop over the rest.
                            KeptOutcome(Kept.FAILED, "Can't reach it now.")
                        }
                        val r = PullResult.of(outcome)
                        // A null result is not recorded, so that server is pulled again after 20
                        // s, as the log line says.
                        if (r != null) {
                            pulled[sid] = r
                        }
                        KeyLog.info(
                            "server $sid joined later: kept Keyring read, ${outcome.state}" +
                                (if (outcome.merged) ", merged" else "") +
                                (if (r == null) " (will try again)" else "")
                        )
                        // A merge may have added this server's entry. The views are rebuilt, and
                        // the link is re-read once after the loop.
                        if (outcome.merged) {
                            loadServers(k)
                            again = true
                        }
                    }
                }
                // Teaching runs only if no merge happened in this pass, including a merge for an
                // earlier server, and the server still has no entry.
                if (!again && entriesOf(k, ls).isEmpty()) {
                    if (now - (signedInAt[sid] ?: (Long.MIN_VALUE / 2)) >= 80_000L) {
                        signedInAt[sid] = now
                        val a = vaultAddress(ls)
                        if (a != null) {
                            // An entry counts as this server when its saved password opens the
                            // vault at the link's address. A placeholder account is used when the
                            // link gives none.
                            val taught = SidTeacher.teach(k, sid) { raw -> opensFromConnector(ls, a, k, raw) }
                            if (taught != null) {
                                KeyLog.info(
                                    "entry $taught had no server id: its saved password opens server $sid, so it is that server"
                                )
                                again = true
                            }
                        }
                    }
                }
            }
        }
        // The link is re-read once at the end rather than once per changed server.
        if (again) {
            learnFromLink(list)
        }
    }

    /** Whether the automatic set-up may make a vault for [s] now; logs why it waits once per reason. */
    private fun mayMake(k: Keyring, s: VaultLinkServer): Boolean {
        // Only owned servers that are not member vaults can be held back. Every other server may
        // always be set up.
        if (s.owned && !isMemberVault(s)) {
            val why = VaultMaking.hold(
                entriesOf(k, s).isNotEmpty(),
                s.keyringKept,
                accountFor(s) ?: "",
                s.serverId?.let { pulled[it] },
            ) ?: return true
            // Keyed by link id. The reason is logged only when it differs from the last one
            // logged, so repeated checks do not flood the log.
            if (holdLogged[s.id] != why) {
                holdLogged[s.id] = why
                KeyLog.info("auto set-up waits for server ${s.serverId ?: s.id}: $why")
            }
            return false
        }
        return true
    }

    /** Rebuild the view of every placed server whose account e-mail no longer matches its entry. */
    private fun reopenWhereAccountChanged(k: Keyring) {
        // A copy is iterated because views are replaced inside the loop.
        for (v in servers.toList()) {
            val e = k.server(v.conn.id) ?: continue
            val now = k.resolve(e)
            if (!now.unplaced && !now.email.equals(v.conn.email, ignoreCase = true)) {
                val i = servers.indexOf(v)
                if (i >= 0) {
                    // The cached access and retry flags belong to the old account, so the new view
                    // opens from scratch.
                    accessOf.remove(v.conn.id)
                    refusedOnce.remove(v.conn.id)
                    retried.remove(v.conn.id)
                    // The replacement keeps the old view's link id.
                    val n = viewOf(k, e).also { it.linkId = v.linkId }
                    servers[i] = n
                    refresh(n)
                }
            }
        }
    }

    /** Add views for Keyring entries that now have a place, and update the not-here count. */
    private fun placeFound() {
        val k = keyring ?: return
        val have = servers.map { it.conn.id }.toSet()
        val found = k.servers.filter { !have.contains(it.id) && !k.resolve(it).unplaced }
        // The count is refreshed even when no new entry was placed.
        notHere = k.servers.count { k.resolve(it).unplaced }
        if (found.isEmpty()) {
            return
        }
        val order = ServerOrder.parse(setting("order"))
        val views = found.map { viewOf(k, it) }
        // New and existing views are sorted together by the saved order, so new views do not
        // simply go last.
        val all = ServerOrder.sort(servers.toList() + views, order) { it.conn.id }
        servers.clear()
        servers.addAll(all)
        for (v in views) {
            refresh(v)
        }
    }

    private fun whereAddress(w: WhereReply): String? {
        if (!w.known) {
            return null
        }
        // The vault URL is preferred. Otherwise the first http or https address is used, and other
        // schemes are ignored.
        val address = w.vaultUrl.takeUnless { it.isBlank() }
            ?: w.addresses.firstOrNull { it.startsWith("http://") || it.startsWith("https://") }
        return address?.let { normalise(it) }
    }

    /** Ask the app and the VPN where each unplaced server lives, at most once a minute per server. */
    private fun askWhere() {
        val k = keyring ?: return
        for (raw in k.servers.filter { k.resolve(it).unplaced }) {
            val sid = raw.sid ?: continue
            if (!hiddenSids.contains(sid)) {
                val now = mono()
                if (now - (whereAt[sid] ?: (Long.MIN_VALUE / 2)) >= WHERE_EVERY_MS) {
                    whereAt[sid] = now
                    // The app is asked before the VPN. A throw, a null reply, or one with no
                    // usable address falls through to the next source.
                    val asks: List<Pair<String, () -> WhereReply?>> = listOf(
                        "app" to { link?.where(sid) },
                        "vpn" to { vpnPlaces.where(sid) },
                    )
                    for ((src, ask) in asks) {
                        val w = try {
                            ask()
                        } catch (e: Exception) {
                            null
                        } ?: continue
                        val a = whereAddress(w) ?: continue
                        k.noteSeen(raw.id, AppSeen(sid, w.name.ifBlank { "A server" }, a, source = src))
                        break
                    }
                }
            }
        }
        // Runs even when nothing was noted, so the not-here count stays current.
        placeFound()
    }

    /** Place [v] at the first typed candidate that answers, or at the first candidate if none does. */
    fun typeAddress(v: ServerView, typed: String) {
        io {
            val k = keyring ?: return@io
            val raw = k.server(v.conn.id) ?: return@io
            val all = addressCandidates(typed)
            val first = all.firstOrNull() ?: return@io
            // Any probe result other than UNREACHABLE counts as answering. With no answer, the
            // first candidate is kept anyway.
            val pick = all.firstOrNull { c ->
                vaultFor(ServerConfig(raw.id, v.name, c, "vault@elberia.invalid")).probe() != Probe.UNREACHABLE
            } ?: first
            k.noteTyped(raw.id, raw.sid, v.name, pick)
            placeFound()
        }
    }

    /** Try the typed address with every hidden entry that has a password; place the first that opens. */
    fun typeAddressForHidden(typed: String) {
        io {
            val k = keyring ?: return@io
            addressMessage = null
            // Entries without a password cannot open a vault, so they are not tried.
            val hidden = k.servers.filter { k.resolve(it).unplaced && it.password != null }
            // Each candidate is tried with every hidden entry before the next candidate.
            for (c in addressCandidates(typed)) {
                for (raw in hidden) {
                    val vault = vaultFor(ServerConfig(raw.id, "A server", c, "vault@elberia.invalid"))
                    if (ServerAccess(vault, k).openFromConnector() is Access.Opened) {
                        k.noteTyped(raw.id, raw.sid, "A server", c)
                        placeFound()
                        return@io
                    }
                }
            }
            addressMessage = "No vault in your Keyring opens at that address."
        }
    }

    fun keepSoon() {
        keepDirty = true
        quiet { placeAll() }
    }

    fun keepsMine(s: VaultLinkServer): Boolean = s.owned || s.ownKeyring

    private fun membersOwn(s: VaultLinkServer): Boolean = s.ownKeyring && !s.owned

    /** The Keyring text fetched from a server, waiting to be opened. */
    private var fetched: String? = null
    /** The server the fetched Keyring came from. */
    private var fetchedFrom: VaultLinkServer? = null

    private var forgotReplaced = false

    /** Linked servers of yours that have a server id. */
    private fun ownedServers(): List<VaultLinkServer> =
        linkServers.toList().filter { keepsMine(it) && !it.serverId.isNullOrBlank() }

    /** Sends Keyring requests over the link; a failure reads as unreachable. */
    private fun carrier(l: ZalvoTixLink) = org.zalvotix.vault.core.KeptCarrier { s, o, t, r ->
        try { l.keyring(s, o, t, r) }
        catch (_: Exception) { org.zalvotix.vault.core.KeptAnswer(false, "Can't reach it now.") }
    }

    /** Places the Keyring on each owned server that is due, in up to three rounds while changes keep coming in. */
    private fun placeAll() {
        val k = keyring ?: return
        val main = mainPw ?: return
        val l = link ?: return
        if (!keepKeyring) return
        // A second call while a placing round runs returns here at once; the finally block always
        // clears the flag, even after the early returns inside the try.
        if (!placing.compareAndSet(false, true)) return
        try {
            var rounds = 0
            do {
                // The flag is read and cleared before the round, so a change that arrives during
                // the round sets it again and brings one more round, up to three in all.
                val force = keepDirty
                keepDirty = false
                val owned = ownedServers()
                // No owned servers also clears the weak flag, so a stale warning doesn't stay.
                if (owned.isEmpty()) { keepWeak = false; return }
                val keeper = org.zalvotix.vault.core.KeyringKeeper(k, carrier(l), main)
                keepWeak = !keeper.strongEnough
                // With a main password judged not strong enough, nothing is placed on any server.
                if (keepWeak) return
                var merged = false
                for (s in owned) {
                    // Safe to unwrap: ownedServers keeps only servers with a non-blank id.
                    val sid = s.serverId!!
                    val st = keptStatus[sid]
                    val now = mono()
                    // A server is due when forced, never tried, placed over 30 minutes ago
                    // (1,800,000 ms), or failed or put off over 5 minutes ago (300,000 ms). Any
                    // other state waits for a forced round.
                    val due = force || st == null
                        || (st.state == Kept.PLACED && now - st.at > KEEP_RECHECK_MS)
                        || ((st.state == Kept.FAILED || st.state == Kept.LATER) && now - st.at > KEEP_RETRY_MS)
                    if (!due) continue
                    // A thrown error is stored as FAILED, so the server is tried again after 5
                    // minutes.
                    val o = try { keeper.place(sid) }
                        catch (_: Exception) { org.zalvotix.vault.core.KeptOutcome(Kept.FAILED, "Can't reach it now.") }
                    // The time is taken before the call, so a slow call does not push back the
                    // next retry.
                    keptStatus[sid] = KeptStatus(o.state, o.note, now)
                    if (o.merged) merged = true
                    org.zalvotix.vault.core.KeyLog.info("Keyring on server $sid: ${o.state}${if (o.merged) ", merged" else ""}")
                }
                // A merge changed the Keyring, so the server list is rebuilt from it and matched
                // against the link again.
                if (merged) {
                    loadServers(k)
                    learnFromLink(linkServers.toList())
                }
            } while (keepDirty && ++rounds < 3)
        } finally {
            placing.set(false)
        }
    }

    /** The server id of the Keyring entry behind a view. */
    fun serverIdOf(v: ServerView): String? = keyring?.server(v.conn.id)?.sid

    /** Switches keeping the keyring on, or off. */
    fun switchKeepKeyring(on: Boolean) {
        putSetting("keepkeyring", if (on) "on" else "off")
        keepKeyring = on
        keepMessage = null
        if (on) keepSoon() else { io { removeKept() } }
    }

    /** Takes the Keyring off your servers and tells how that went. */
    private fun removeKept() {
        val k = keyring ?: return
        val main = mainPw ?: return
        val l = link
        // Clearing the statuses leaves every server untried, so switching keeping back on places
        // the Keyring everywhere again.
        keptStatus.clear()
        keepWeak = false
        val owned = ownedServers()
        if (l == null || owned.isEmpty()) {
            keepMessage = "No Keyring was kept on your servers."
            return
        }
        val keeper = org.zalvotix.vault.core.KeyringKeeper(k, carrier(l), main)
        val removed = mutableListOf<String>()
        val left = mutableListOf<String>()
        val failed = mutableListOf<String>()
        for (s in owned) {
            val r = try { keeper.remove(s.serverId!!).first }
                    catch (_: Exception) { org.zalvotix.vault.core.Removal.FAILED }
            when (r) {
                org.zalvotix.vault.core.Removal.REMOVED -> removed.add(s.name)
                org.zalvotix.vault.core.Removal.NOT_THIS_ONE -> left.add(s.name)
                org.zalvotix.vault.core.Removal.FAILED -> failed.add(s.name)
                // A server with nothing on it adds no sentence; if every server is like that, the
                // fallback message is shown.
                org.zalvotix.vault.core.Removal.NOTHING_THERE -> Unit
            }
        }
        val msg = listOfNotNull(
            if (removed.isNotEmpty()) "Removed your Keyring from ${listWords(removed)}." else null,
            if (left.isNotEmpty()) "The Keyring on ${listWords(left)} is a different one, so it stays." else null,
            if (failed.isNotEmpty()) "Couldn't reach ${listWords(failed)}, so its copy stays." else null,
        ).joinToString(" ")
        keepMessage = msg.ifEmpty { "No Keyring was kept on your servers." }
    }

    /**
     * For ["a", "b", "c"] this gives "a, b and c"; one name stands alone, and an empty list gives
     * "".
     */
    private fun listWords(l: List<String>): String =
        if (l.size <= 1) l.joinToString() else l.dropLast(1).joinToString(", ") + " and " + l.last()

    /** Replaces the Keyring kept on one server with this device's. */
    fun replaceKept(sid: String) = io {
        val k = keyring ?: return@io
        val main = mainPw ?: return@io
        val l = link ?: return@io
        val outcome = try {
            org.zalvotix.vault.core.KeyringKeeper(k, carrier(l), main).replace(sid)
        } catch (_: Exception) {
            org.zalvotix.vault.core.KeptOutcome(Kept.FAILED, "Can't reach it now.")
        }
        keptStatus[sid] = KeptStatus(outcome.state, outcome.note, mono())
    }

    /** Without a Keyring here: the first linked server of yours that keeps one. */
    val keyringOffer: VaultLinkServer?
        get() = if (keyring == null) linkServers.firstOrNull { keepsMine(it) && it.keyringKept && !it.serverId.isNullOrBlank() }
        else null

    val fetchedName: String
        get() = fetchedFrom?.name ?: "your server"

    /** Whether the fetched Keyring came from a members' server. */
    val fetchedIsMembers: Boolean
        get() = fetchedFrom?.let { membersOwn(it) } ?: false

    /** Drops the fetched Keyring and sets up a new one, remembering the members' server it came from. */
    fun startNewInstead() {
        if (!fetchedIsMembers) return
        // The id is kept in the "forgot" setting, which forgotFlow picks up later.
        fetchedFrom?.serverId?.takeIf { it.isNotBlank() }?.let { putSetting("forgot", it) }
        fetched = null
        fetchedFrom = null
        fetchRecovery = false
        fetchMessage = null
        lockedError = null
        start = Start.Form
        go(Screen.SetUpKeyring)
    }

    /**
     * A blank value counts as no mark; writing "" clears it.
     */
    val forgotServer: String?
        get() = setting("forgot")?.takeIf { it.isNotBlank() }

    /**
     * Follows up on a Keyring that was given up on a members' server: replaces the old copy there,
     * clears the mark once this device's copy is in place, or asks the owner to reset the vault.
     */
    private fun forgotFlow() {
        val sid = forgotServer ?: run { forgotLine = null; return }
        val k = keyring ?: return
        val main = mainPw ?: return
        val l = link ?: return
        val ls = linkServers.firstOrNull { it.serverId == sid && membersOwn(it) }
            ?: run { forgotLine = null; return }
        val mine = entriesOf(k, ls)
        // The old copy is replaced only once per mark; on any outcome but PLACED the guard is
        // reset so a later run tries again.
        if (keptStatus[sid]?.state == Kept.DIFFERENT && !forgotReplaced && keepKeyring) {
            forgotReplaced = true
            val o = try {
                org.zalvotix.vault.core.KeyringKeeper(k, carrier(l), main).replace(sid)
            } catch (_: Exception) {
                org.zalvotix.vault.core.KeptOutcome(Kept.FAILED, "Can't reach it now.")
            }
            keptStatus[sid] = KeptStatus(o.state, o.note, mono())
            org.zalvotix.vault.core.KeyLog.info("forgotten Keyring: the old copy kept on server $sid gave way to this device's: ${o.state}")
            if (o.state != Kept.PLACED) forgotReplaced = false
        }
        // Once this server's vault opens here, the mark is cleared if this device's copy is in
        // place or keeping is off; either way the reset steps are skipped.
        if (mine.isNotEmpty() && serverView(mine.first().id)?.access is Access.Opened) {
            if (keptStatus[sid]?.state == Kept.PLACED || !keepKeyring) {
                putSetting("forgot", "")
                forgotLine = null
                org.zalvotix.vault.core.KeyLog.info("forgotten Keyring: put right on server $sid")
            }
            return
        }
        if (ls.memberVault == "ready" && mine.isEmpty()) {
            // The owner is asked at most once per 5 minutes, and not at all once a reset was
            // asked.
            if (!ls.resetAsked && mono() - forgotAskedAt >= FORGOT_ASK_MS) {
                forgotAskedAt = mono()
                val why = try { l.askReset(ls.id) }
                          catch (_: Exception) { "The ZalvoTix app didn't answer." }
                org.zalvotix.vault.core.KeyLog.info("forgotten Keyring: the owner of server $sid " +
                    if (why == null) "was asked to reset the vault" else "could not be asked")
                forgotLine = when {
                    why == null -> "Asked the owner of ${ls.name} to reset your vault"
                    // This answer means the request could not be sent, so the user is told to ask
                    // themselves.
                    why == "no-link" -> "Ask the owner of ${ls.name} to reset your vault"
                    else -> "Couldn't ask the owner of ${ls.name} yet. Trying again by itself"
                }
            } else if (ls.resetAsked) {
                forgotLine = "Asked the owner of ${ls.name} to reset your vault"
            }
        } else if (ls.memberVault == "resetting") {
            forgotLine = "Your vault on ${ls.name} is being reset"
        } else {
            forgotLine = null
        }
    }

    /** Fetches the Keyring from the servers that keep one; when none gives it, tells the first reason. */
    fun getFromServer() = io {
        val first = keyringOffer ?: return@io
        val l = link ?: return@io
        fetchMessage = null
        var said: String? = null
        for (s in keyringOffers()) {
            val answer = try { l.keyring(s.serverId!!, "get") }
                         catch (_: Exception) { org.zalvotix.vault.core.KeptAnswer(false, "Can't reach it now.") }
            val t = answer.text
            val why: String? = when {
                !answer.ok -> answer.error ?: "It couldn't be fetched."
                !answer.kept || t.isNullOrBlank() -> "Nothing ElbeRia can open is kept on ${s.name}."
                // A text that begins like a connector file but is not read as one is taken to need
                // a newer ElbeRia.
                !org.zalvotix.vault.core.ConnectorFile.looksLike(t) ->
                    if (Regex("^LVCONN\\d+ ").containsMatchIn(t.trim()))
                        "Update ElbeRia to open the Keyring kept on ${s.name}."
                    else "Nothing ElbeRia can open is kept on ${s.name}."
                else -> {
                    fetched = t
                    fetchedFrom = s
                    lockedError = null
                    fetchRecovery = false
                    start = Start.ServerMain
                    // Compared by identity, since the entry is the same object from the link list.
                    if (s !== first)
                        org.zalvotix.vault.core.KeyLog.info("the Keyring was taken from server ${s.serverId}: ${first.serverId} did not give it")
                    return@io
                }
            }
            // Once the first server has given a reason, later servers never replace it.
            if (s !== first && said != null) continue
            said = said ?: why
        }
        // Reached when no server gave the Keyring; the fallback covers an empty list of offers.
        fetchMessage = said ?: "It couldn't be fetched."
    }

    /**
     * Once a Keyring is held, no offers are shown.
     */
    fun keyringOffers(): List<VaultLinkServer> =
        if (keyring != null) emptyList()
        else linkServers.filter { keepsMine(it) && it.keyringKept && !it.serverId.isNullOrBlank() }

    fun keyringFromServer(main: String) {
        io {
            val sealed = fetched ?: return@io
            when (val o = ConnectorFile(iterations).open(sealed, main)) {
                is ConnectorOpen.Failed -> {
                    lockedError = if (o.why == ConnectorProblem.WRONG_MAIN)
                        "That isn't the Keyring password." else "That copy can't be opened."
                    return@io
                }
                is ConnectorOpen.Ok -> {}
            }
            // The copy is opened once beforehand only to tell a wrong Keyring password apart from
            // a damaged copy; a null result from adopt can only give the general message.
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
            // A recovery key that OnePass.code accepts also leads to the password offer once the
            // Keyring is in place.
            if (OnePass.code(recoveryKey) != null) offerPassword()
        }
    }

    private fun tookKeyring(k: Keyring, main: String) {
        // Read before fetchedFrom is cleared below, so the activity line can still name the server
        // the copy came from.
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
        if (k != null && !joinWorking) ask = linkServers.toList().firstNotNullOfOrNull { ls ->
            if (ls.joinEmail.isBlank() || ls.id in joinLater) return@firstNotNullOfOrNull null
            val v = servers.firstOrNull { it.linkId == ls.id } ?: return@firstNotNullOfOrNull null
            if (v.conn.email.equals("vault@elberia.invalid", true)
                && v.access is Access.Opened
            ) JoinPrompt(v.conn.id, v.name, ls.joinEmail) else null
        }
        // Without a Keyring, any open prompt is cleared whatever was found.
        if (k == null) { joinPrompt = null; return }
        when {
            // While a move is running, the prompt is kept even if no server asks any more, so the
            // form is not removed in the middle of the move.
            ask == null && joinPrompt != null && !joinWorking -> joinPrompt = null
            // The prompt is replaced only when it points at a different server.
            ask != null && joinPrompt?.serverId != ask.serverId -> joinPrompt = ask
        }
    }

    fun joinNotNow() {
        // "Not now" is remembered by link id, so checkJoin skips that server from then on.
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
                    val nc = old.copy(email = email.trim(), password = password)
                    v.vault.forgetCopy()
                    k.put(nc)
                    // Dropping the cached access makes accessFor build a fresh one for the new
                    // sign-in instead of reusing the old account's.
                    accessOf.remove(old.id)
                    reloadConn(v, vaultFor(nc.config()))
                    val nv = serverView(old.id)
                    val a = nv?.let { accessFor(it).openFromConnector() }
                    // If the new account neither opens nor reaches Fixed, the old entry is written
                    // back and reopened, so the server stays reachable with the sign-in it had.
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
            joinError = "It could not be finished (${e.message ?: "an error"}). Nothing was changed. You can try again."
        } finally { joinWorking = false }
    }

    private fun refusalWords(why: String): String =
        if ("hasn't given ZalvoTix this server's key" in why)
            "The ZalvoTix app hasn't signed in to it yet. ElbeRia keeps trying by itself."
        else why

    /** Servers of ours whose Keyring is not yet checked, for up to three minutes
     *  after they were first seen. */
    fun checkingServers(): List<VaultLinkServer> {
        val now = mono()
        return linkServers.filter {
            keepsMine(it) && !it.keyringChecked && !it.keyringKept &&
                now - (firstSeenAt[it.id] ?: now) < CHECK_WAIT_MS
        }
    }

    fun startState(): StartState = when {
        // Order matters: a pending check outranks an offer, and an offer outranks asking to join
        // first.
        checkingServers().isNotEmpty() -> StartState.CHECKING
        keyringOffer != null -> StartState.OFFER
        linkServers.none { keepsMine(it) } -> StartState.JOIN_FIRST
        else -> StartState.SET_UP
    }

    fun openZalvoTix() {
        // Any failure to open the app is ignored, and nothing happens when there is no link.
        try {
            link?.openApp()
        } catch (e: Exception) {
        }
    }

    // Without a link, vaults are treated as automatic.
    val autoVaults: Boolean
        get() = link?.autoVaults != false

    private var autoBackupTries: Int = 0
    private var autoBackupAt: Long = 0L

    private fun autoSetUp() {
        val k = keyring ?: return
        // Auto set-up follows the link's own flag.
        if (link != null && !link.autoVaults) return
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
                conn = ConnServer(cfg.id, cfg.name, listOf(cfg.address), cfg.email, cert = cfg.certSha256),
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
                    if (tries + 1 >= AUTO_SETUP_QUIET_TRIES) autoProblem[s.id] = refusalWords(made.message)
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
                // Register or sign in with the terms carried from the sign-up
                // screen; null means it went through.
                val err = try { l.register(linkId, signup) } catch (e: Exception) { e.message ?: "The ZalvoTix app didn't answer." }
                why = err
                if (err == null) onCarried()
                err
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
                it.vault.setStandbys(k.server(c.id)?.standbysForAccount() ?: emptyList())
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
        if (backupName == null || mono() - backupNameAt < BACKUP_NAME_REFRESH_MS) return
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
            backupNameAt = mono() - BACKUP_NAME_REFRESH_MS + 600_000L
            return
        }
        learnBackupName(offer.name)
    }

    private var autoPicked = false
    // "Use this link server" pick.
    private var linkPick: VaultLinkServer? = null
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
            val fresh = try { l.servers() } catch (_: Exception) { null }
            // The list is replaced only when it differs, which avoids needless state changes.
            if (fresh != null && fresh != linkServers.toList()) { linkServers.clear(); linkServers.addAll(fresh) }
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
                val last = probedAt[s.id]; if (last != null && now - last < PROBE_AGAIN_MS) return@mapNotNull null
            }
            ProbeLinkedAsk(
                s,
                vaultFor(ServerConfig(s.id, s.name, a, emailFor(s), certSha256 = s.vaultCertSha256)),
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
        val deadline = now + PROBE_WAIT_MS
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

    private var pendingServer: ServerView? = null
    private var pendingPassword: String? = null

    private var recoveryCommit: (() -> Unit)? = null
    private var recoveryOffered = false

    /** The pinned login for a server, else one taken from the matching linked machine and saved. */
    private fun pinnedFor(v: ServerView): LoginBook.Pinned? {
        // A saved pin always wins, so the link is not asked again.
        loginBook.pinned[v.conn.id]?.let { return it }
        val host = hostOf(v.conn.addresses.first())
        val list = try {
            link?.servers()
        } catch (e: Exception) {
            // A failing link counts the same as no match: nothing is pinned.
            null
        } ?: return null
        val m = list.firstOrNull {
            it.address == host || it.name == v.conn.name || vaultAddress(it) == v.conn.addresses.first()
        } ?: return null
        val keys = HostKeys.normalise(m.hostKeys)
        // A machine with no usable host keys is not pinned, so a later call tries the link again.
        if (keys.isEmpty()) return null
        return LoginBook.Pinned(m.port, m.user, keys).also {
            loginBook.pinned[v.conn.id] = it
            // When locked, the pin stays in memory only, because the book is sealed with the main
            // password.
            mainPw?.let { mp -> loginBook.save(mp) }
        }
    }

    /** The full add flow. From the start screen, step by step. */
    fun connect() = io {
        start = Start.Connecting
        // The picked link's email, only when it is a member vault at the typed address.
        val linkEmail = linkPick?.let { l ->
            if (isMemberVault(l) && vaultAddress(l) == normalise(formAddress)) l else null
        }?.let { emailFor(it) } ?: "vault@elberia.invalid"
        // Every address to try, with the cert pins the links give.
        val linked = linkServers.toList()
        // Links without a vault address give no pin and are left out.
        val pins = linked.mapNotNull { l -> vaultAddress(l)?.let { it to l.vaultCertSha256 } }
        val tried = mutableListOf<String>()
        var chosen: ServerView? = null
        var probed = Probe.UNREACHABLE
        for (cand in addressCandidates(formAddress, pins)) {
            tried += cand
            // The matching link supplies the pin.
            val matched = linked.firstOrNull { vaultAddress(it) == cand }
            // An address that no link names gets an empty pin.
            val pin = matched?.vaultCertSha256 ?: ""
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
                    cert = pin,
                ),
                vaultFor(cfg),
            )
            val p = v.vault.probe()
            // The first candidate is kept even if unreachable, so the screen always has a server
            // to report on. The first reachable candidate replaces it and ends the search.
            if (chosen == null) { chosen = v; probed = p }
            if (p != Probe.UNREACHABLE) { chosen = v; probed = p; break }
        }

        triedAddresses = tried
        // No candidates leaves the start screen on Connecting, but the empty tried list is still
        // published.
        val v = chosen ?: return@io
        pendingServer = v
        pendingCreate = false
        when (probed) {
            Probe.FOUND -> { typeVaultPassword = false; start = Start.Found }
            // No keyring yet: its password is chosen first. Otherwise the vault is
            // created with a strong generated password.
            Probe.NO_VAULT -> {
                // pendingCreate lets mainPassword create the vault once the keyring exists.
                if (keyring == null) { pendingCreate = true; start = Start.MainPassword }
                else { start = Start.Creating; useServerPassword(Passwords.strong(), create = true) }
            }
            Probe.UNREACHABLE -> start = Start.Unreachable
        }
    }

    /** Continue with the typed or generated vault password. */
    fun serverPassword(password: String, create: Boolean) = io {
        useServerPassword(password, create)
    }

    private fun useServerPassword(password: String, create: Boolean) {
        val v = pendingServer ?: return
        // Cleared so a repeated mainPassword call cannot start a second create.
        pendingCreate = false
        val r = if (create) createInvited(v, password, linkPick?.id) else v.vault.open(password)
        when (r) {
            is Open.Online, is Open.Offline -> {
                // Kept so mainPassword can finish the add after the keyring is made.
                pendingPassword = password
                // Without a keyring, its password is asked for first.
                if (keyring == null) start = Start.MainPassword else finishAdd(v, password)
            }
            Open.WrongPassword -> lockedError = "That isn't the vault password."
            is Open.WrongOnCopy -> lockedError = "The copy on ${r.name} can be a few minutes behind, so it may still want the " +
                    "previous password."
            Open.NotInvited -> start = Start.NotInvited
            Open.Unreachable -> start = Start.Unreachable
            is Open.NeedsCode, Open.WrongCode -> lockedError = "This account asks for a two-step code. Add the server, then type the code on its page."
            is Open.Refused -> lockedError = r.message
        }
    }

    fun mainPassword(main: String) = io {
        val v = pendingServer ?: return@io
        // Ignored unless an open succeeded or a create is waiting.
        if (pendingPassword == null && !pendingCreate) return@io
        val k = Keyring.create(connectorStore, main, iterations)
        mainPw = main; keyring = k; setUpDevices(k, main)
        val pw = pendingPassword
        if (pw != null) finishAdd(v, pw)
        else { start = Start.Creating; useServerPassword(Passwords.strong(), create = true) }
    }

    private fun finishAdd(v: ServerView, password: String) {
        val conn = ConnServer(
            id = v.conn.id,
            name = v.conn.name,
            addresses = v.conn.addresses,
            email = v.conn.email,
            cert = v.conn.cert,
            password = password,
            linkId = linkPick?.id,
            sid = linkPick?.serverId?.ifBlank { null },
        )
        // Both callers reach here only after a keyring exists.
        keyring!!.put(conn)
        val sv = ServerView(conn, v.vault)
        // A sync that the put started may have listed the server already, so that row is dropped.
        servers.removeAll { it.conn.id == conn.id }
        servers += sv; saveOrder(); apply(sv, Access.Opened(false, null)); moveWaitingKeys(sv)
        // Pin the linked machine's host keys for the new server.
        linkPick?.let { p ->
            val keys = HostKeys.normalise(p.hostKeys)
            if (keys.isNotEmpty()) {
                loginBook.pinned[conn.id] = LoginBook.Pinned(p.port, p.user, keys)
                mainPw?.let { loginBook.save(it) }
            }
        }
        // Cleared only after the pinning above has read it.
        linkPick = null
        pendingServer = null; pendingPassword = null; lockedError = null
        start = Start.Form
        formName = ""; formAddress = ""
        screen = Screen.Home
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
        searchOpen = false
        searchQuery = ""
        // Pending approvals end, and an open ask is answered no.
        gate.clear()
        // The waiting asker gets an answer of no before the ask is dropped.
        controlAsk?.answer?.complete(false); controlAsk = null
        // Detach the change listener before dropping the keyring.
        keyring?.onChange = null
        // Close the sync server before dropping the keyring.
        tcp?.close(); tcp = null
        // With mainPw gone, later pinning no longer saves the login book.
        keyring = null; mainPw = null
        keptStatus.clear(); keepWeak = false; keepDirty = true
        // The fetched recovery key ends with the session.
        fetched = null; fetchedFrom = null; recoveryKey = null
        // Server views and their access entries belong to the dropped keyring.
        servers.clear(); accessOf.clear()
        listedFor = null
        screen = Screen.Locked
    }

    fun changeMain(new: String) = io {
        keyring?.changeMain(new); mainPw = new
        loginBook.save(new)
        // Re-seal the peer book under the new password.
        peerBook.save(new)
        placesBook.save(new, true)
        // hadPin is read before dropPin clears it, so the notice can still mention the PIN.
        val hadPin = pinOn; dropPin(); dropPassSeal()
        notice = "Keyring password changed." + if (hadPin) " Set your PIN again in Settings." else ""
        screen = Screen.Settings
    }

    fun changeServerPassword(v: ServerView, new: String) = io {
        val k = keyring ?: return@io
        val st = ChangeAll(k, { s -> passwordVault(k, s) }).changeOne(v.conn.id, new)
        v.note = when (st) {
            ChangeState.CHANGED -> "Changed. The ElbeRia Keyring has the new one."
            ChangeState.WAITING -> "Waiting: it is changed when the server answers."
            else -> "Not changed. The old password stays."
        }
        reloadConn(v); refresh(v)
        screen = Screen.Server(v.conn.id)
    }

    fun changeAll(strong: Boolean, own: Map<String, String>) = io {
        val k = keyring ?: return@io
        changeView = ChangeView.RUNNING
        // States from an earlier run would show as current without this clear.
        changeStates.clear()
        // Only placed, non-separate servers with a stored password are changed, so only they are
        // marked pending.
        k.servers.filter { !it.unplaced && !it.separate && it.password != null }
            .forEach { changeStates[it.id] = ChangeState.PENDING }
        // The callback updates each server's state as it finishes, so the view shows progress
        // live.
        val rep = ChangeAll(
            k,
            { s -> changeAllVault(k, s) },
            { id, st -> changeStates[id] = st },
        ).run { s -> passwordFor(strong, own, s) }
        changeLine = rep.line
        changeView = ChangeView.DONE
        // The server list is reloaded so the views show the passwords now stored.
        loadServers(k)
    }

    /** Resume the password changes still waiting on every placed server. */
    fun resumeWaiting() {
        io {
            val k = keyring ?: return@io
            val ca = ChangeAll(
                k,
                { s -> vaultForServer(k, s) },
                { id, st -> storeChangeState(id, st) },
            )
            // Only servers with a pending change that are not unplaced are resumed. A locked
            // keyring resumes nothing.
            for (s in k.servers.filter { it.next != null && !it.unplaced }) {
                ca.resume(s.id)
            }
        }
    }

    /** Every server with its saved password, items and folders. */
    private fun savedServers(): List<SavedServer> = servers.map {
        // The password is null when the keyring is locked or has no entry for this server.
        SavedServer(
            it.name,
            it.conn.addresses,
            it.conn.email,
            keyring?.server(it.conn.id)?.password,
            it.vault.items(),
            it.vault.folders(),
        )
    }

    /** Save every server, with its password and vault, as a copy locked with [password]. */
    fun saveCopy(password: String) {
        // Cleared first, so an earlier save's result isn't shown while this one is pending.
        copiesMessage = null
        // `LocalDate` prints as ISO yyyy-MM-dd, so the file name sorts by date.
        platform.saveText(
            "ElbeRia-" + LocalDate.now() + ".lvault",
            SavedCopy(iterations).write(savedServers(), password),
            this::onCopySaved,
        )
    }

    /** Save a copy of every server, locked with the Keyring password, where the user picks. */
    fun saveCopies() {
        val pw = mainPw ?: run { copiesMessage = "Not saved: the Keyring is locked."; return }
        saveCopy(pw)
    }

    /** Save the server passwords as a plain text sheet. */
    fun saveSheet() {
        copiesMessage = null
        platform.saveText(
            "ElbeRia-server-passwords.txt",
            SavedCopy(iterations).sheet(savedServers()),
            this::onSheetSaved,
        )
    }

    /** Open a saved copy and bring it in with [password]. */
    fun bringIn(password: String) {
        platform.openText { text -> onBackupTextRead(password, text) }
    }

    /** Open an export from another password manager and import it into [target]. */
    fun importBitwarden(target: ServerView, password: String?) {
        platform.openText { text -> onBitwardenTextRead(password, target, text) }
    }

    /**
     * A new `Lvault` on each call, so a change to `lvaultKdf` takes effect on the next read or
     * write.
     */
    private fun lvault() = Lvault(lvaultKdf, iterations)

    private fun contentsFor(kind: LvaultKind, exportTarget: ServerView?): LvaultContents {
        val vs = when {
            kind == LvaultKind.KEYRING -> emptyList<SavedServer>()
            // `exportTarget` narrows the backup to one server only when the kind isn't KEYRING.
            exportTarget != null -> listOf(
                SavedServer(
                    exportTarget.name,
                    exportTarget.conn.addresses,
                    exportTarget.conn.email,
                    keyring?.server(exportTarget.conn.id)?.password,
                    exportTarget.vault.items(),
                    exportTarget.vault.folders(),
                ),
            )
            else -> savedServers()
        }
        // VAULTS backups leave out the keyring data, and KEYRING backups carry no servers (see
        // `vs`). Any other kind holds both.
        return LvaultContents(
            kind,
            LocalDate.now().toString(),
            if (kind == LvaultKind.VAULTS) null else keyring?.data,
            vs,
        )
    }

    /**
     * Write a backup of [kind]; [only] limits it to that server's vault.
     * Without a [password], the main password is used.
     */
    fun saveBackupFile(kind: LvaultKind, only: ServerView?, password: String?) {
        io {
            // An explicit password wins over the main password. With neither, nothing is written
            // and only `savedMessage` is set.
            val pw = password ?: mainPw ?: run {
                savedMessage = "Not saved: the Keyring is locked."
                return@io
            }
            val text = lvault().write(contentsFor(kind, only), pw)
            // The server's name goes into the file name only for a VAULTS backup.
            platform.saveText(
                Lvault.fileName(kind, if (kind == LvaultKind.VAULTS) only?.name else null),
                text,
                this::onBackupFileSaved,
            )
        }
    }

    /**
     * Write every vault's items and folders as unencrypted JSON in Bitwarden's
     * shape, for importing into another password manager.
     */
    fun exportForOtherManager() {
        io {
            val items = servers.flatMap { it.vault.items() }
            // Folder maps are merged in server order, so a later vault's entry replaces an earlier
            // one with the same key.
            val folders = servers.fold(emptyMap<String, String>()) { acc, v -> acc + v.vault.folders() }
            platform.saveText(
                "ElbeRia export for another password manager ${LocalDate.now()}.json",
                BitwardenExport.json(items, folders),
                this::onOtherManagerExported,
            )
        }
    }

    /**
     * Write [target]'s items and folders as a Bitwarden export locked with a [password] of its
     * own, in the password-protected shape that [BitwardenImport] reads back.
     */
    fun exportForOtherManager(target: ServerView?, password: String) {
        val v = target ?: return
        io {
            val salt = BwCrypto.b64(BwCrypto.random(16))
            val key = BwCrypto.stretch(BwCrypto.pbkdf2(password.toByteArray(), salt.toByteArray(), DEFAULT_ITERATIONS))
            val text = buildJsonObject {
                put("encrypted", true)
                put("passwordProtected", true)
                put("salt", salt)
                put("kdfType", 0)
                put("kdfIterations", DEFAULT_ITERATIONS)
                put("encKeyValidation_DO_NOT_EDIT", BwCrypto.encrypt(UUID.randomUUID().toString(), key))
                put("data", BwCrypto.encrypt(BitwardenExport.json(v.vault.items(), v.vault.folders()), key))
            }.toString()
            platform.saveText("ElbeRia export for another password manager ${LocalDate.now()}.json", text) {
                savedMessage = if (it) "Saved. The file opens only with the password you gave it." else "Not saved."
            }
        }
    }

    /** Let the user pick a backup file to open. */
    fun chooseBackupFile() {
        platform.openText { text ->
            onBackupFilePicked(text)
        }
    }

    /** Show a backup file's text on the Open file screen, ready to be unlocked. */
    fun openBackupText(text: String, name: String?) {
        // Every file field is reset, so an earlier file's contents, error or message never shows
        // against this one.
        val kind = lvault().peek(text)
        fileText = text
        fileKind = kind
        fileContents = null
        fileError = if (kind == null) "This isn't a ElbeRia backup file." else null
        fileMessage = null
        fileOld = false
        // Falls back from the given name, to the name made from its kind, to "Backup file".
        fileName = name ?: kind?.let { Lvault.fileName(it) } ?: "Backup file"
        go(Screen.OpenFile)
    }

    /** Unlock the opened backup file with its password. */
    fun unlockBackupFile(password: String) {
        io {
            val t = fileText ?: return@io
            val r = lvault().open(t, password)
            when (r) {
                is LvaultOpen.Ok -> { fileContents = r.contents; fileOld = r.oldFormat; fileError = null }
                LvaultOpen.WrongPassword -> fileError = "That isn't the password for this file."
                LvaultOpen.Damaged -> fileError = "This file can't be read. It may be damaged."
            }
        }
    }

    /**
     * `fileName` and `fileOld` are left as they are; `openBackupText` sets both again.
     */
    fun closeBackupFile() { fileText = null; fileContents = null; fileError = null; fileMessage = null; fileKind = null }

    /**
     * Bring the open file's contents into this device. Each saved server is matched
     * to one of this device's servers by name or by a shared address; vaults with
     * no match here are skipped.
     */
    fun bringBackFile() {
        io {
            // Nothing is brought in until the file has been unlocked.
            val c = fileContents ?: return@io
            val k = keyring ?: run {
                fileMessage = "Unlock your Keyring first: bringing a file back needs it open."
                return@io
            }

            var added = 0; var already = 0; var newServers = 0; var noServer = 0
            // The keyring is merged and the servers are reloaded before vaults are matched, so
            // servers that come in with this file can receive their vaults. `newServers` is the
            // growth in the server count, not the count of merged entries.
            c.keyring?.let { incoming ->
                val before = k.servers.size
                k.mergeIn(incoming)
                loadServers(k)
                newServers = k.servers.size - before
            }
            for (s in c.servers) {
                // The first server matching by connection name, then any shared address, then
                // display name wins, so one saved vault goes into at most one server. Reordering
                // `servers` can change which one that is.
                val me = servers.firstOrNull {
                    it.conn.name == s.name ||
                        it.conn.addresses.any { a -> s.addresses.contains(a) } ||
                        it.name == s.name
                }
                if (me == null) {
                    noServer++
                    continue
                }

                // Only items and folder names are brought in; the second list is always empty
                // here.
                val r = importInto(me.vault, ImportResult(s.items, emptyList(), s.folderNames()))
                already += r.already
                added += r.added

                me.items = me.vault.items()     // a new item shows at once
                me.folderTick++                 // ...and so does a new folder
                me.waiting = me.vault.waiting
            }

            // Each part that applies becomes a sentence; they are joined with ". " and end with
            // ".".
            fileMessage = buildList {
                if (c.keyring != null) add(
                    if (newServers > 0) "${newServers.plural("server")} added to your Keyring"
                    else "Your Keyring already had everything",
                )
                if (c.servers.isNotEmpty()) add(
                    "${added.plural("item")} brought in, $already already here" +
                        if (noServer > 0) ", ${noServer.plural("vault")} skipped because that server isn't here" else "",
                )
            }.joinToString(". ") + "."
        }
    }

    /** Whether the open Keyring has a recovery key. */
    val hasRecovery: Boolean get() = keyring?.hasRecovery ?: false

    /** Make a recovery key and show it. Needs the Keyring open. */
    fun makeRecoveryKey() {
        io {
            val k = keyring ?: return@io
            recoveryKey = k.makeRecoveryKey()
            recoveryMessage = null
            screen = Screen.RecoveryKey
        }
    }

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
        platform.printHtml("ElbeRia recovery key.html", Recovery.sheetHtml(k, LocalDate.now().toString())) {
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
            .run(contentsFor(LvaultKind.BOTH, exportTarget = null), pw, wall())

    /** Whether the placed server [v] answers at the link server's vault address. */
    private fun matchesServer(
        v: ServerView,
        l: VaultLinkServer,
    ) = l.vaultUrl.isNotBlank() && v.conn.addresses.contains(normalise(l.vaultUrl))

    // Two lowercase hex digits per byte; negative bytes come out unsigned, e.g. -1 gives "ff" and
    // 10 gives "0a".
    private fun hexByte(it: Byte): CharSequence = "%02x".format(it)

    private fun forgetMatches(
        id: String,
        it: ServerView,
    ) = it.conn.id == id

    private fun readBooksAndDevices(
        k: Keyring,
        main: String,
    ) {
        val t0 = System.nanoTime()
        val d0 = Sealed.derivations.get()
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
        stepLog("unlock: logins and devices books read", t0, d0)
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
        k.backup = backup
        ownPublic = loginBook.deviceKey?.publicLine ?: ""
        refreshPeers()
        // Send the LibreBackup copy before the weekly tick; it stays
        // pending when this device could not push it.
        if (bl != null) {
            // The push runs before the weekly tick. A false result leaves the copy pending.
            backupPending = !k.pushBackup()
            stepLog("unlock: LibreBackup copy sent", t0, d0)
        }
        // Weekly tick at unlock.
        weeklyTick(now = true)
        moveSoon()
    }

    // Returns null when the peer has no address, so no transport is opened.
    private fun openTransport(p: SyncPeer): SyncTransport? = p.address?.let { transportFor(it, p.port) }

    private fun keyLabelFor(
        device: String,
        fp: String,
    ) = KeyComment.make("elberia", null, device, fp)

    // Unlike copyHttp, this pin refuses self-signed certificates.
    private fun pinnedHttpFor(pin: String): PinnedHttp = PinnedHttp(pin, allowSelfSigned = false)

    private fun idOf(c: ConnServer): String = c.id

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

    private fun addedMatch(
        v: ServerView,
        it: ServerView,
    ) = it.conn.id == v.conn.id

    /** What a probe means for this account: for a member, the vault counts
     *  once the link reports it ready; otherwise the probe decides. */
    private fun probeLinkedFound(
        a: ProbeLinkedAsk,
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

    // A fresh strong password, or the one the user typed for this server ("" if none).
    private fun passwordFor(strong: Boolean, own: Map<String, String>, s: ConnServer): String =
        if (strong) Passwords.strong() else own[s.id] ?: ""

    private fun vaultForServer(keyring: Keyring, s: ConnServer): ServerVault =
        vaultFor(keyring.resolve(s).config())

    private fun storeChangeState(id: String, st: ChangeState) { changeStates[id] = st }

    class PeerView(val id: String, val name: String, val state: String)

    class KeptStatus(val state: Kept, val note: String?, val at: Long)

    class ControlAsk(
        val title: String, val body: String, val answer: CompletableFuture<Boolean> = CompletableFuture(),
        val offerTen: Boolean = false, val denyText: String? = null,
    ) {
        @Volatile var ten = false
    }

    // An edition question about a candidate, with the future that receives the answer.
    class EditionQuestion(val who: Candidate, val answer: CompletableFuture<Boolean> = CompletableFuture())

    private fun onCopySaved(saved: Boolean) { copiesMessage = if (saved) "Saved a copy." else "Not saved." }

    private fun onSheetSaved(saved: Boolean) {
        copiesMessage = if (saved) "Saved the Server passwords sheet." else "Not saved."
    }

    private fun onBackupTextRead(password: String, text: String?) {
        // A null text reads nothing and shows no message.
        val t = text ?: return
        io {
            val read = SavedCopy(iterations).read(t, password)
            // A null read means the file could not be opened with this password.
            if (read == null) { copiesMessage = "That file didn't open: check its password."; return@io }
            var added = 0; var dup = 0
            for (s in read) {
                // Match a saved server by name, by a shared address, or by display name.
                val view = servers.firstOrNull {
                    it.conn.name == s.name ||
                        it.conn.addresses.any { a -> a in s.addresses } ||
                        it.name == s.name
                } ?: continue
                val o = importInto(
                    view.vault,
                    ImportResult(s.items, emptyList(), s.folderNames()),
                )
                // Counts add up across all matched servers and are reported once at the end.
                dup += o.already; added += o.added
                // The view's items and waiting count are read again from the vault after each
                // import.
                view.items = view.vault.items(); view.folderTick++; view.waiting = view.vault.waiting
            }
            copiesMessage = "Brought in ${plural(added, "item")}, $dup already here."
        }
    }

    private fun onBitwardenTextRead(password: String?, target: ServerView, text: String?) {
        val t = text ?: return
        io {
            val r = BitwardenImport.parse(t, password)
            // A null parse covers both a file that is not a Bitwarden export and a wrong password.
            if (r == null) { copiesMessage = "That file isn't a Bitwarden export, or its password is wrong."; return@io }
            val o = importInto(target.vault, r)
            target.items = target.vault.items(); target.waiting = target.vault.waiting
            copiesMessage = "Imported ${plural(o.added, "item")}, ${o.already} already here" +
                    (if (o.refiled > 0) ", ${plural(o.refiled, "item")} put back in " +
                        (if (o.refiled == 1) "its folder" else "their folders") else "") +
                    (if (o.noFolder > 0) ". ${plural(o.noFolder, "item")} could not be put in a folder because " +
                        "the server didn't answer: import the file again later" else "") +
                    if (r.skipped.isEmpty()) "." else ". Not imported: ${r.skipped.joinToString()}"
        }
    }

    private fun onBackupFileSaved(saved: Boolean) { savedMessage = if (saved) "Saved. Keep it somewhere safe." else "Not saved." }

    private fun onOtherManagerExported(saved: Boolean) {
        savedMessage = if (saved) "Saved. This file is not locked: delete it once you have used it." else "Not saved."
    }

    private fun onBackupFilePicked(text: String?) {
        text ?: return
        openBackupText(text, null)
    }

    private fun onRecoveryShared(shared: Boolean) { recoveryMessage = if (shared) "Done. Keep it away from this phone." else "Not shared." }

    private fun onRecoveryPrinted(printed: Boolean) { recoveryMessage = if (printed) "Opened to print." else "Not printed." }

    private fun onRecoveryFileSaved(saved: Boolean) { recoveryMessage = if (saved) "Saved. Keep it away from this computer." else "Not saved." }

    private fun onRecoveryQrSaved(saved: Boolean) { recoveryMessage = if (saved) "Saved. Keep it away from this computer." else "Not saved." }

    class JoinPrompt(val serverId: String, val serverName: String, val email: String)

    enum class StartState { CHECKING, OFFER, JOIN_FIRST, SET_UP }

    companion object {
        fun normalise(a: String): String {
            var s = a.trim().trimEnd('/')
            if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://$s"
            return s
        }

        fun hostOf(a: String): String = normalise(a).substringAfter("//").substringBefore('/').substringBefore(':')

        // The addresses worth trying for what was typed.
        fun addressCandidates(typed: String, known: List<Pair<String, String>> = emptyList()): List<String> {
            val t = typed.trim().trimEnd('/')
            if (t.isEmpty()) return emptyList()
            val hasScheme = t.startsWith("http://") || t.startsWith("https://")
            // With no "://" this yields the whole text, so "host:1234/x" gives "host:1234/x" here.
            val rest = t.substringAfter("://", t)
            val hostPort = rest.substringBefore('/')
            val host = hostPort.substringBefore(':')
            val hasPort = hostPort.contains(':')
            // A typed address with both a scheme and a port is taken exactly as given, with no
            // guesses added.
            if (hasScheme && hasPort) return listOf(t)
            val schemes = when {
                t.startsWith("http://") -> listOf("http", "https")
                else -> listOf("https", "http")
            }
            // Insertion order sets the try order, and repeated ports are kept once. A typed port
            // always comes first.
            val ports = linkedSetOf<String>()
            if (hasPort) ports.add(hostPort.substringAfter(':'))
            // Ports of the known addresses on this host, then the default ports.
            ports.addAll(known.mapNotNull { (a, _) ->
                if (hostOf(a) == host) a.substringAfter("//").substringBefore('/').substringAfter(':', "").ifEmpty { null } else null
            })
            // The default ports go last and are ignored if already present.
            ports.addAll(listOf("9503", "7345"))
            val out = linkedSetOf<String>()
            for (s in schemes) {
                // The bare host (the scheme's default port) is tried only when no port was typed.
                if (!hasPort) out.add("$s://$host")
                for (p in ports) out.add("$s://$host:$p")
            }
            // Known addresses for this host come first; the guesses follow.
            val fromAddressBook = known.map { it.first }.filter { hostOf(it) == host }
            return (fromAddressBook + out).distinct()
        }
    }
}
