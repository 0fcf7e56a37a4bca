/*
 * Holds the vault app's screen state, its file-backed stores and books, and the plain maps, sets
 * and flags it keeps between calls, all created when the model is built. Compose state holders
 * (mutableStateOf, state lists and maps) carry what composables read. Plain HashMaps, HashSets and
 * Long timestamps hold bookkeeping whose changes cause no recomposition, and AtomicBooleans act as
 * flags that can be claimed from any thread. Property initializers and the three init blocks run
 * in textual order, so a later initializer may read an earlier one, as autoLockMinutes reads
 * autoLock. Background file work goes to one daemon thread and address probing to a pool of four,
 * neither of which keeps the JVM alive.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.BackupLink
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.DeviceNames
import org.zalvotix.vault.core.DeviceRow
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.FileCopyStore
import org.zalvotix.vault.core.GoneWatch
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.JoinRequest
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.LvaultKdf
import org.zalvotix.vault.core.PeerBook
import org.zalvotix.vault.core.PlacesBook
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.SshExec
import org.zalvotix.vault.core.SyncTransport
import org.zalvotix.vault.core.WeeklyResult

/**
 * The vault app's state and behaviour: state holders, stores, books,
 * executors and lazily created helpers.
 */
class VaultModel(
    private val platform: VaultPlatform,
    private val http: Http,
    private val inline: Boolean,
    private val iterations: Int,
    private val accountIterations: Int,
    private val sshFor: (BackupLogin) -> SshExec,
    private val pairHttp: (BackupLink) -> Http,
    private val syncPort: Int,
    private val transportFor: (user: String, serial: Int) -> SyncTransport,
    private val deviceName: String,
    private val copyHttp: (CopyEndpoint) -> Http,
    private val scanHostKeys: (host: String, port: Int) -> List<String>,
    private val link: ZalvoTixLink?,
    private val mono: () -> Long,
    private val wall: () -> Long,
    private val probeHttp: Http,
    private val vpnPlaces: PlaceSource,
    /** Runs a job in the background; null when the host gives none. */
    private val background: ((() -> Unit) -> Unit)? = null,
    private val autoRecoveryKey: Boolean = false,
) {

    /** Site logos, created on first use. */
    val siteIcons by lazy { SiteIcons(platform::siteIcon) }
    /** One shared daemon thread for file work. */
    private val worker: ExecutorService = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "elberia-io").apply { isDaemon = true }
    }
    /**
     * Each file-backed store and book sits in platform.dataDir and is built eagerly at
     * construction, unlike siteIcons, sharing, machines and deviceId, which wait for first access.
     */
    val connectorStore = FileConnectorStore(File(platform.dataDir, "connector.lvconn"))
    private val copies = FileCopyStore(File(platform.dataDir, "copies"))

    /**
     * Starts as Locked, but the third init block assigns it again from hasConnectorFile, so the
     * value after construction comes from that block.
     */
    var screen by mutableStateOf<Screen>(Screen.Locked)
        private set

    var keyring by mutableStateOf<Keyring?>(null)
        private set

    val servers = mutableStateListOf<ServerView>()

    var busy by mutableStateOf(false)
        private set

    var notice by mutableStateOf<String?>(null)
        private set

    /**
     * Lazy, so SharingModel receives this only on first access, once every initializer has run,
     * rather than a half-built model.
     */
    val sharing by lazy { SharingModel(this) }

    var start by mutableStateOf<Start>(Start.Form)
    var formName by mutableStateOf("")
    var formAddress by mutableStateOf("")
    private var pendingCreate by mutableStateOf(false)
    var lockedError by mutableStateOf<String?>(null)

    var connectorDamaged by mutableStateOf(false)
        private set

    var changeView by mutableStateOf(ChangeView.PRE)
    val changeStates = mutableStateMapOf<String, ChangeState>()
    var changeLine by mutableStateOf<String?>(null)
        private set
    var copiesMessage by mutableStateOf<String?>(null)
        private set

    /**
     * All three books take the constructor's iterations count; accountIterations is not passed to
     * any of them.
     */
    val loginBook = LoginBook(File(platform.dataDir, "logins.lvlogins"), iterations)
    val placesBook = PlacesBook(File(platform.dataDir, "places.lvplaces"), iterations)

    val peerBook = PeerBook(File(platform.dataDir, "devices.lvpeers"), iterations)
    val deviceNames = DeviceNames(File(platform.dataDir, "device-names.txt"))

    var backupName by mutableStateOf<String?>(null)
        private set
    /**
     * Halved minimum so that now minus this value stays inside the Long range for any non-negative
     * now: with now = 1000 the difference is 4611686018427388904, below Long.MAX_VALUE, while
     * Long.MIN_VALUE itself would overflow.
     */
    var backupNameAt = Long.MIN_VALUE / 2
    var backupAt by mutableStateOf(0L)
        private set

    /** The weekly setting: on unless "weeklycopy" is set to off. */
    var weeklyOn by mutableStateOf(setting("weeklycopy") != "off")
        private set
    var weeklyLast by mutableStateOf(WeeklyResult.decode(setting("weeklylast")))
        private set
    var weeklyBusy by mutableStateOf(false)
        private set
    /**
     * Uses the same halved minimum as backupNameAt, for the same overflow margin.
     */
    var weeklyCheckedAt = Long.MIN_VALUE / 2
    /**
     * An AtomicBoolean rather than Compose state, so a thread can test and set it in one step with
     * compareAndSet, which weeklyBusy cannot offer.
     */
    val weeklyRunning = java.util.concurrent.atomic.AtomicBoolean(false)

    var replacingBackup by mutableStateOf(false)
    var backupPending by mutableStateOf(false)
    var backupMessage by mutableStateOf<String?>(null)
        private set
    var formLink by mutableStateOf("")
    var formSource by mutableStateOf("")
    var formDevice by mutableStateOf("")

    var joinCode by mutableStateOf<String?>(null)
        private set
    var joinMessage by mutableStateOf<String?>(null)
        private set

    val joinRequests = mutableStateListOf<JoinRequest>()
    val peers = mutableStateListOf<PeerView>()

    /**
     * A plain HashMap: writes cause no recomposition, and it does no locking of its own.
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

    var editionAsk by mutableStateOf<EditionAsk?>(null)

    var neverList by mutableStateOf<List<String>>(emptyList())

    var allowedApps by mutableStateOf<List<String>>(emptyList())

    var unlockWhy by mutableStateOf<UnlockWhy?>(null)

    var focusUnlock by mutableStateOf(0)

    val activity = mutableStateListOf<String>()
    /**
     * Volatile, so a write from one thread is visible to reads on other threads without a lock;
     * only this class can assign it.
     */
    @Volatile
    var screenOn = true
        private set

    /**
     * The gate is driven by the monotonic clock, so changes to the wall clock do not move it.
     */
    val gate = ControlGate(mono)

    /** Uses the saved minutes, or the platform's default when none are saved. */
    val autoLock = AutoLock(mono, wall, savedMinutes() ?: platform.defaultAutoLockMinutes)
    /**
     * Seeded once from autoLock.minutes, which is why autoLock has to be declared above it.
     */
    var autoLockMinutes by mutableStateOf(autoLock.minutes)

    var lockedNotice by mutableStateOf<String?>(null)
        private set

    /** From the "pinrestart" setting, falling back to the platform's default. */
    var pinAskAfterRestart by mutableStateOf(
        (setting("pinrestart") ?: if (platform.pinAskAfterRestartByDefault) "1" else "0") == "1"
    )
        /**
         * Only the exact text "1" reads as true, so a stored "true" gives false; with nothing
         * stored and a platform default of true, the fallback "1" gives true.
         */
        private set

    /** Rounds for the pin's key: low counts pass through unchanged, otherwise a fixed count. */
    val pinIterations: Int = if (iterations < 100000) iterations else 1000000

    /** Whether a pin is saved, kept observable so the screen can show the control. */
    var pinOn by mutableStateOf(false)
        private set
    var pinError by mutableStateOf<String?>(null)

    init {
        // When the pin is to be asked again after a restart, the saved pin is dropped here.
        if (pinAskAfterRestart) {
            // runCatching keeps a failed delete from aborting construction.
            runCatching { pinFile.delete() }
        }
        // Evaluated after the delete, so pinOn is true only when readPin still returns a pin.
        pinOn = readPin() != null
    }

    var passOn by mutableStateOf(false)
        private set

    init {
        // isFile is true only for an existing regular file, so a directory at that path leaves
        // passOn false.
        passOn = passFile.isFile
    }

    var passOffer by mutableStateOf(false)
        private set

    var passError by mutableStateOf<String?>(null)

    val firstRunning = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Lazy because it points back at this model. */
    val machines by lazy { MachineDesk(this) }

    /**
     * A ConcurrentHashMap, so several threads can get and put entries without outside locking.
     */
    val nameBooks = java.util.concurrent.ConcurrentHashMap<String, Book>()

    val cliGrants = CliGrants()

    /** Lock for one question at a time. */
    val cliAskLock = Any()

    /**
     * This block runs after every initializer above it and replaces the starting Locked value.
     */
    init {
        // Locked when a connector file is saved, home otherwise.
        screen = if (hasConnectorFile) Screen.Locked else Screen.Home
    }

    var openType by mutableStateOf<AutofillType?>(null)
        private set
    var openFolder by mutableStateOf<String?>(null)
        private set

    var searchOpen by mutableStateOf(false)
    var searchQuery by mutableStateOf("")

    val healTried = java.util.HashMap<Int, Int>()

    val repickTried = java.util.HashMap<Int, Int>()

    var idOnly by mutableStateOf(false)

    var canGoBack by mutableStateOf(false)

    var moveNote by mutableStateOf<String?>(null)

    /** This device's id, read from device-id.txt, or made and saved there when the file has
     *  no well-formed one. */
    val deviceId: String by lazy {
        val file = File(platform.dataDir, "device-id.txt")
        // A missing or unreadable file makes readText throw, which runCatching turns into null, so
        // a new id is made; trim drops the trailing newline written below.
        runCatching { file.readText().trim() }.getOrNull()
            // Only an id shaped like a UUID is used.
            ?.takeIf { it.matches(Regex("[0-9a-f-]{36}")) }
            ?: java.util.UUID.randomUUID().toString().also {
                // UUID.randomUUID().toString() is lowercase hex with dashes, 36 characters, so it
                // passes the check on the next read. If saving fails, the id is still returned,
                // and the lazy property keeps giving that same id for this model's lifetime.
                runCatching { org.zalvotix.vault.core.PrivateFiles.atomic(file, "$it\n") }
            }
    }

    /**
     * Each call hands the given string to http.pinned and returns that result.
     */
    val pinnedHttp: (given: String) -> Http = { given ->
        http.pinned(given)
    }

    var notHere by mutableStateOf(0)

    val accessOf = HashMap<String, String>()
    val memberStateSeen = HashMap<String, String>()
    val startedVaults = HashSet<String>()
    val startedTriedAt = HashMap<String, Long>()
    val refusedOnce = HashSet<String>()
    val retried = HashSet<String>()
    val freshAt = HashMap<String, Long>()
    val freshFails = HashMap<String, Int>()
    val freshGate = AtomicBoolean(false)
    /**
     * Compose state that composables can read; refreshGate and freshGate are AtomicBooleans that a
     * thread can claim with compareAndSet.
     */
    var refreshing by mutableStateOf(false)
    val refreshGate = AtomicBoolean(false)
    val tidyAfter = HashMap<String, Long>()
    var autofillStep by mutableStateOf(AutofillStep.NONE)
    val deviceManual = mutableStateMapOf<String, String>()
    /**
     * declined() is read once here at construction; later changes reach the screen only when
     * declinedNow is assigned again.
     */
    var declinedNow by mutableStateOf(declined())
    val autoCopyTries = HashMap<String, Int>()
    val autoCopyAt = HashMap<String, Long>()
    val refusedPullAt = HashMap<String, Long>()
    val hiddenSids = HashSet<String>()
    val goneWatch = GoneWatch()
    val pulled = HashMap<String, String>()
    val pulledAt = HashMap<String, Long>()
    val signedInAt = HashMap<String, Long>()
    val holdLogged = HashMap<String, Long>()
    val whereAt = HashMap<String, Long>()
    var addressMessage by mutableStateOf<String?>(null)
    val keptStatus = mutableStateMapOf<String, String>()

    /** On unless the "keepkeyring" setting is off. */
    var keepKeyring by mutableStateOf(setting("keepkeyring") != "off")
    var keepWeak by mutableStateOf(false)
    var keepMessage by mutableStateOf<String?>(null)
    /**
     * Starts true and is a plain var, so changing it causes no recomposition.
     */
    var keepDirty = true
    val placing = AtomicBoolean(false)
    var forgotLine by mutableStateOf<String?>(null)
    /**
     * Same halved minimum as backupNameAt; backupCheckAt and reportKeyAt below start the same way.
     */
    var forgotAskedAt = Long.MIN_VALUE / 2
    var fetchMessage by mutableStateOf<String?>(null)
    var fetchRecovery by mutableStateOf(false)
    var joinPrompt by mutableStateOf<String?>(null)
    var joinError by mutableStateOf<String?>(null)
    var joinWorking by mutableStateOf(false)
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
    private val probePool: ExecutorService = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "elberia-probe").apply { isDaemon = true }
    }
    /**
     * A concurrent key set, so probe threads and the caller can add and remove entries together;
     * add returns false when the address is already present.
     */
    val probing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val probedAt = HashMap<String, Long>()
    var triedAddresses by mutableStateOf<List<String>>(emptyList())
    var savedMessage by mutableStateOf<String?>(null)
    /**
     * Built eagerly with the model rather than on first use.
     */
    val lvaultKdf = LvaultKdf()
    /**
     * These are Compose state, so composables that read them recompose after they change.
     */
    var fileText by mutableStateOf<String?>(null)
    var fileName by mutableStateOf("")
    var fileKind by mutableStateOf<String?>(null)
    var fileContents by mutableStateOf<String?>(null)
    var fileOld by mutableStateOf(false)
    var fileError by mutableStateOf<String?>(null)
    var fileMessage by mutableStateOf<String?>(null)
    var recoveryKey by mutableStateOf<String?>(null)
    var recoveryMessage by mutableStateOf<String?>(null)
    var recoveryAuto by mutableStateOf(false)
}
