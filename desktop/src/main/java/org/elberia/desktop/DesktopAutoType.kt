package org.elberia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.VaultItem
import org.zalvotix.vault.ui.AutoTypeSettings
import org.zalvotix.vault.ui.FillCandidate
import org.zalvotix.vault.ui.FillReadiness
import org.zalvotix.vault.ui.NudgeText
import org.zalvotix.vault.ui.Shortcut
import org.zalvotix.vault.ui.TypeSequence
import org.zalvotix.vault.ui.VaultModel

/**
 * Desktop auto-type. A fill trigger (the KDE global shortcut or the D-Bus `Fill` call) reads the
 * focused window, opens a picker of the vault's logins, and types the picked credential.
 *
 * Detection uses KWin's script API where KWin is running ([KWinActiveWindow]) and xdotool on X11.
 * Typing uses xdotool on X11 and the RemoteDesktop portal elsewhere.
 */
class DesktopAutoType(
    private val model: VaultModel,
    private val platform: DesktopPlatform,
    private val dir: File = File(platform.dataDir, "autotype"),
) : AutoTypeSettings {
    private val file = File(platform.dataDir, "autotype.txt")
    private var shortcutState: Shortcut by mutableStateOf(Shortcut.DEFAULT)
    private var enterState: Boolean by mutableStateOf(false)
    private var readinessState: FillReadiness by mutableStateOf(FillReadiness.CHECKING)
    /** Whether the last kglobalaccel bind succeeded. */
    private var kdeBound: Boolean = false
    /** The open picker (title + candidates), or null. */
    var picker: PickerData? by mutableStateOf<PickerData?>(null)
        private set
    /** True while the typer may be showing a permission prompt. Set from the typing thread. */
    @Volatile
    var asking = false
        private set

    private var conn: org.freedesktop.dbus.connections.impl.DBusConnection? = null

    private var active: ActiveWindow? = null
    private var kwin: KWinActiveWindow? = null
    private var typer: FillTyper? = null
    private var kde: KdeShortcut? = null

    init {
        runCatching {
            // A missing or unreadable file keeps the defaults. An unparseable shortcut keeps the
            // current one, and enter is true only for the exact text "true".
            file.readLines().forEach { line ->
                if (line.startsWith("shortcut=")) Shortcut.parse(line.substringAfter('='))?.let { shortcutState = it }
                if (line.startsWith("enter=")) enterState = line.substringAfter('=').trim() == "true"
            }
        }
    }

    override val shortcut get() = shortcutState.toString()
    override val pressEnter get() = enterState
    override fun setPressEnter(on: Boolean) { enterState = on; persist() }
    override val readiness get() = readinessState
    override val desktop get() = Session.describe()
    override val ownShortcut get() = Session.kde
    override val command get() = "busctl --user call org.elberia.Desktop /AutoType org.elberia.AutoType Fill"

    private fun persist() {
        runCatching {
            // Write failures are ignored; the in-memory settings still change.
            PrivateFiles.atomic(file, "shortcut=$shortcutState\nenter=$enterState\n")
        }
    }

    /** Set the fill shortcut. Returns false when the KDE binding is refused, leaving the old one. */
    override fun setShortcut(s: Shortcut): Boolean {
        val k = kde
        // Before start() has set up the KDE shortcut, k is null and the new shortcut is stored
        // without binding.
        if (Session.kde && k != null) {
            if (!k.bind(s.qtKey())) return false
            kdeBound = true
            refresh()
        }
        shortcutState = s
        persist()
        return true
    }

    // Ask the typer for permission to type, on a background thread.
    override fun allowTyping() {
        Thread {
            // The finally block clears asking and refreshes readiness even if allow() throws.
            asking = true
            try {
                typer?.allow()
            } finally {
                asking = false
                refresh()
            }
        }.apply { isDaemon = true }.start()
    }

    /** Connect to the session bus, export the AutoType object, set up detection, typing and the
     *  KDE shortcut, then refresh readiness - or report no typing when there is no bus. Returns
     *  the started thread. */
    @Suppress("TooGenericExceptionCaught")
    fun start(): Thread = Thread {
        // With no session bus there is no detection, typer or shortcut, and readiness stays
        // NO_TYPING.
        val c = FillBus.connect() ?: run {
            readinessState = FillReadiness.NO_TYPING
            return@Thread
        }
        conn = c
        // The bus object: `Fill` opens the picker, `Title` receives KWin's answer.
        runCatching {
            c.requestBusName("org.elberia.Desktop")
            c.exportObject("/AutoType", object : AutoTypeDbus {
                override fun Fill() {
                    // Runs on its own thread so the bus call returns at once, even though fill()
                    // may block for up to two minutes waiting for an unlock.
                    Thread { runCatching { fill() } }.apply { isDaemon = true }.start()
                }

                override fun Title(caption: String, appClass: String) {
                    kwin?.answer(caption, appClass)
                }

                override fun getObjectPath() = "/AutoType"
                override fun isRemote() = false
            })
        }
        // Detection: KWin's script API where KWin owns its bus name, xdotool on X11, nothing elsewhere.
        val kwinOwned = Session.kde && runCatching {
            c.getRemoteObject(
                "org.freedesktop.DBus", "/org/freedesktop/DBus", org.freedesktop.dbus.interfaces.DBus::class.java,
            ).NameHasOwner("org.kde.KWin")
        }.getOrDefault(false)
        if (kwinOwned) {
            val w = KWinActiveWindow(c, dir)
            active = w
            kwin = w
        } else if (!Session.wayland && Session.has("xdotool")) active = X11ActiveWindow()
        // Typing: xdotool on X11, RemoteDesktop portal on Wayland.
        typer = when {
            !Session.wayland && Session.has("xdotool") -> XdotoolTyper()
            else -> PortalTyper(c, File(dir, "typing-allowed"))
        }
        // The global trigger on KDE: a kglobalaccel shortcut.
        if (Session.kde) {
            val k = KdeShortcut(c) { fill() }
            k.listen()
            kde = k
            // A failed bind makes refresh() report NO_SHORTCUT even when typing is ready.
            kdeBound = k.bind(shortcutState.qtKey())
        }
        refresh()
    }.apply { isDaemon = true; start() }

    private fun refresh() {
        // The checks run in order: a missing KDE binding wins over a missing typer, which wins
        // over missing permission.
        readinessState = when {
            Session.kde && !kdeBound -> FillReadiness.NO_SHORTCUT
            typer == null -> FillReadiness.NO_TYPING
            !typer!!.allowed() -> FillReadiness.NEEDS_TYPING_PERMISSION
            else -> FillReadiness.READY
        }
    }

    /** Read the focused window and open the picker over it. */
    fun fill() {
        // A second trigger while the picker is already open is ignored, so only one picker exists
        // at a time.
        if (picker != null) return
        // "" when there is no active-window detection.
        val title = active?.read()?.first.orEmpty()
        if (model.keyring == null) {
            // Summoned while the app is locked: open the unlock page and wait for it - the fill
            // then proceeds into the picker.
            model.showLockPage()
            platform.bringForward(NudgeText.other())
            // The unlock wait is 120,000 ms, polled every 400 ms, so at most about 300 checks
            // before giving up.
            val deadline = System.currentTimeMillis() + 120_000
            while (model.keyring == null && System.currentTimeMillis() < deadline) Thread.sleep(400)
            if (model.keyring == null) return // still locked after the wait: give up
            platform.minimise?.invoke()
            // Let the app drop off-screen before the picker opens.
            Thread.sleep(500)
        }
        model.touch()
        picker = PickerData(title, candidates())
    }

    private fun logins(): List<Pair<String, VaultItem>> = model.servers.flatMap { v ->
        v.items.filter { it.kind == Kind.LOGIN }.map { "${v.conn.id}/${it.id}" to it }
    }

    private fun candidates() = logins().map { (id, item) ->
        FillCandidate(id, item.name.ifBlank { "Login" }, item.username, item.sites, item.favorite)
    }

    fun closePicker() {
        picker = null
    }

    /** Type the picked login's username and secret into the focused window. */
    fun type(id: String) {
        // An id that no longer matches a login just closes the picker and types nothing.
        val item = logins().firstOrNull { it.first == id }?.second ?: return closePicker()
        closePicker()
        model.touch()
        val t = typer
        Thread {
            // A typer without permission may prompt while typing: surface the "asking" state.
            val willAsk = t != null && !t.allowed() && t !is XdotoolTyper
            if (willAsk) asking = true
            try {
                t?.type(TypeSequence.build(item.username, item.secret, enterState))
            } finally {
                asking = false
                refresh()
            }
        }.apply { isDaemon = true }.start()
    }

    /** Copy the picked login's password; cleared again after 30s if the clipboard still holds it.
     *  Does nothing when the login is gone or has no password. */
    @Suppress("TooGenericExceptionCaught")
    fun copyPassword(id: String) {
        // A missing login or an empty password returns before the picker is closed, so the picker
        // stays open.
        val pw = logins().firstOrNull { it.first == id }?.second?.secret?.takeIf { it.isNotEmpty() }
            ?: return
        closePicker()
        model.touch()
        platform.copy(pw)
        // Wipe it after 30s, unless something else was copied meanwhile.
        Thread {
            Thread.sleep(30_000)
            val now = runCatching {
                java.awt.Toolkit.getDefaultToolkit().systemClipboard
                    .getData(java.awt.datatransfer.DataFlavor.stringFlavor) as? String
            }.getOrNull()
            // The clipboard is cleared only if it still holds exactly this password; a failed read
            // yields null and leaves the clipboard as it is.
            if (now == pw) platform.copy("")
        }.apply { isDaemon = true }.start()
    }
}
