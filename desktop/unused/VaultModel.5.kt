package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.DeviceRow
import org.zalvotix.vault.core.JoinRequest
import org.zalvotix.vault.core.PrivateFiles

/**
 * Holds the screen's observable state; changes to these fields redraw the views that read them.
 */
class VaultModel(
    private val platform: VaultPlatform,
    private val link: ZalvoTixLink?,
) {
    /** Último recado de la copia de seguridad (null = ninguno). */
    var backupMessage: String? by mutableStateOf(null)

    // ── Vínculo ──
    // Los campos que escribe a mano el administrador: viven solo en la memoria como estado observable.
    /** El enlace escrito en el formulario. */
    var formLink: String by mutableStateOf("")

    /** IP:puerto del admin escrito en el formulario. */
    var formSource: String by mutableStateOf("")

    /** Nombre con el que te conocerán. */
    var formDevice: String by mutableStateOf("")

    /** El código que el admin te dictó; lo picas aquí. */
    var joinCode: String? by mutableStateOf(null)

    /** Último estado o error de "Entrar". */
    var joinMessage: String? by mutableStateOf(null)

    /** Cola de autorizaciones pendientes. */
    val joinRequests = mutableStateListOf<JoinRequest>()

    /** Los teléfonos conocidos y el estado de cada uno, por id del teléfono. */
    class PeerView(val id: String, val name: String, val state: String)
    val peers = mutableStateListOf<PeerView>()

    /** Para cada teléfono, sus filas, por id del teléfono. */
    val deviceRows = mutableStateMapOf<String, List<DeviceRow>>()

    /** El último recado por teléfono, por id del teléfono. */
    val deviceMessage = mutableStateMapOf<String, String>()

    /** Por id del teléfono: si tiene el inicio de sesión. */
    val deviceLogin = mutableStateMapOf<String, Boolean>()

    /** IP pública de este móvil. */
    var ownPublic: String by mutableStateOf("")

    /** Vault-links vistos en la red. */
    val linkServers = mutableStateListOf<VaultLinkServer>()

    /** ¿Respondió el vínculo? */
    var linkAnswered: Boolean by mutableStateOf(false)

    /** Lo hallado por enlace. */
    val linkFound = mutableStateMapOf<String, Found>()

    /** ¿Mostrar lo secundario? Empieza PLEGADO. */
    var moreOptions: Boolean by mutableStateOf(false)

    /** ¿Se escribe la clave del vault a mano en lugar de la biometría? */
    var typeVaultPassword: Boolean by mutableStateOf(false)

    /** Se encontró un vault, aún sin llavero, y no se escribe la clave a mano. */
    val foundLeadsWithKeyring: Boolean
        get() = start == Start.Found && keyring == null && !typeVaultPassword

    val hasLink: Boolean
        get() = link != null

    /** La confirmación de control pendiente (null = ninguna). */
    var controlAsk: ControlAsk? by mutableStateOf(null)

    /** Una edición que pide confirmación: quien pregunta espera a [answer]; el fallo o la demora niegan. */
    class EditionQuestion(val who: Candidate, val answer: CompletableFuture<Boolean> = CompletableFuture())
    /**
     * At most one edition question is shown at a time.
     */
    var editionAsk: EditionQuestion? by mutableStateOf(null)

    /** Las webs en las que nunca se pregunta. */
    var neverSites: NeverHere? = null

    /** La lista visible de [neverSites]. */
    var neverList: List<String> by mutableStateOf(emptyList())
    /**
     * Without a [neverSites] store the list is empty, and removing does nothing to storage.
     */
    fun reloadNever() { neverList = neverSites?.all() ?: emptyList() }
    fun removeNever(host: String) { neverSites?.remove(host); reloadNever() }

    /** Las aplicaciones permitidas, guardadas en un fichero simple dentro de dataDir. */
    val allowedAppsFile: AllowedAppsFile
        get() = AllowedAppsFile(File(platform.dataDir, "allowed-apps.json"))
    /** La lista visible de [allowedAppsFile]. */
    var allowedApps: List<AllowedApp> by mutableStateOf(emptyList())
        private set
    /**
     * Each read of [allowedAppsFile] builds a new wrapper over the same file.
     */
    fun reloadAllowedApps() { allowedApps = allowedAppsFile.all() }
    fun removeAllowedApp(key: String) { allowedAppsFile.remove(key); reloadAllowedApps() }

    /**
     * Pide confirmación de una edición y BLOQUEA hasta que confirmes o se agote el tiempo
     * (deniega).
     */
    fun askEdition(who: Candidate, waitMs: Long = 300_000L): Boolean {
        // Con respuesta automática fijada se contesta sin preguntar.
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
    /** La respuesta automática (true/false) o null si se pregunta. Lo lee [askEdition]. */
    var autoAnswer: Boolean? = null

    /** Contesta la pregunta en curso y vuelve a quien abrió la app, si toca. */
    fun answerEdition(yes: Boolean) { editionAsk?.answer?.complete(yes); editionAsk = null; backToCaller() }

    /** Si la app se abrió desde quien llama: al terminar se vuelve ahí. */
    @Volatile var openedByCaller: Boolean = false

    /** La razón visible del desbloqueo (null = ninguna); poner una muestra la página del candado. */
    private var unlockWhy: String? by mutableStateOf(null)
    /**
     * A non-null reason also opens the lock page; setting null only clears the text.
     */
    var unlockReason: String? get() = unlockWhy
        set(value) { unlockWhy = value; if (value != null) showLockPage() }

    var focusUnlock: Int by mutableStateOf(0)

    /** REGISTRO DE ACTIVIDAD visible en el panel. */
    val activity: SnapshotStateList<String> = mutableStateListOf()

    /**
     * Volatile so a write from one thread is seen by reads on other threads.
     */
    @Volatile var screenOn: Boolean = false

    val gate = ControlGate()

    /**
     * The flag is cleared before going back, so a second call does not go back twice.
     */
    private fun backToCaller() {
        if (openedByCaller) { openedByCaller = false; platform.goBack() }
    }

    /** Los ajustes que sobreviven al reinicio: líneas "clave=valor", escritas de forma ATÓMICA. */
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

    /** EL AUTO-BLOQUEO: minutos hasta el bloqueo. Observable para que la tarjeta pinte lo vivo. */
    var autoLockMinutes: Int by mutableStateOf(0); private set

    /** La NOTA del último auto-bloqueo (null = nada pendiente). */
    var lockedNotice: String? by mutableStateOf(null)

    private val autoLock = AutoLock()

    /** Fija el lapso del auto-bloqueo (acotado por [AutoLock]) y lo guarda en disco. */
    fun setAutoLock(minutes: Int) { autoLock.minutes = AutoLock.clamp(minutes); autoLockMinutes = autoLock.minutes; putSetting("autolock", autoLockMinutes.toString()); autoLock.touch() }

    /**
     * Restarts the auto-lock countdown.
     */
    fun touch() { autoLock.touch() }
}
