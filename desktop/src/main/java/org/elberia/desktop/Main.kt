package org.elberia.desktop

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import java.awt.Color
import java.awt.RenderingHints
import java.awt.Taskbar
import java.awt.image.BufferedImage
import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.StandardOpenOption

import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import javax.swing.Timer

import kotlinx.coroutines.delay

import org.zalvotix.admin.ui.Backdrop
import org.zalvotix.admin.ui.RingKind
import org.zalvotix.admin.update.DesktopUpdates
import org.zalvotix.admin.vpn.PendingAllows
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.SshAgentProtocol
import org.zalvotix.vault.ui.AllowedAppsFile
import org.zalvotix.vault.ui.BrowserHandler
import org.zalvotix.vault.ui.BrowserTrace
import org.zalvotix.vault.ui.CliArgs
import org.zalvotix.vault.ui.CliHandler
import org.zalvotix.vault.ui.ControlHandler
import org.zalvotix.vault.ui.EditionPeers
import org.zalvotix.vault.ui.ModelBrowserPort
import org.zalvotix.vault.ui.ModelCli
import org.zalvotix.vault.ui.ModelControl
import org.zalvotix.vault.ui.MultiZalvoTixLink
import org.zalvotix.vault.ui.NudgeText
import org.zalvotix.vault.ui.VaultModel
import org.zalvotix.vault.ui.VaultUpdates

/** The app logo at [size] pixels, with an optional status dot in the lower right corner. */
fun vaultImage(size: Int = 64, dot: Color? = null): BufferedImage {
    val base = Thread.currentThread().contextClassLoader.getResourceAsStream("elberia.png")?.use { ImageIO.read(it) }
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    // If the logo resource is missing, the image stays transparent and only the dot is drawn.
    if (base != null) g.drawImage(base, 0, 0, size, size, null)
    if (dot != null) {
        // Example at size 64: d = 25, so the badge is at x = y = 39.
        val d = (size * 0.4).toInt()
        val x = size - d
        val y = size - d
        g.color = Color(0, 0, 0, 90)
        g.fillOval(x - 1, y - 1, d + 2, d + 2)
        g.color = Color(255, 255, 255, 235)
        g.fillOval(x, y, d, d)
        // The inner margin never drops below 2 px. At 64, m = 4 and the coloured dot is 17 px. At
        // 32, d = 12, m = 2 and the dot is 8 px.
        val m = maxOf(2, (size * 0.07).toInt())
        g.color = dot
        g.fillOval(x + m, y + m, d - 2 * m, d - 2 * m)
    }
    g.dispose()
    return img
}

/** Lock state for the tray, drawn onto the logo. */
fun lockDot(unlocked: Boolean): Color = if (unlocked) Color(31, 191, 134) else Color(229, 72, 77)

/**
 * What the tray right-click menu offers: one status row first (what this icon is
 * telling you), then the actions.
 */
fun trayMenu(
    unlocked: Boolean,
    open: () -> Unit,
    lock: () -> Unit,
    quit: () -> Unit,
    fill: (() -> Unit)? = null,
): List<TrayEntry> = buildList {
    // Not enabled: the entry is only the state readout.
    add(TrayEntry.Item((if (unlocked) "● " else "○ ") + if (unlocked) "Unlocked" else "Locked", false))
    add(TrayEntry.Separator)
    add(TrayEntry.Item("Open ElbeRia", onClick = open))
    // Fill a login appears only when a fill callback is given.
    if (fill != null) add(TrayEntry.Item("Fill a login", onClick = fill))
    // Lock now appears only while unlocked.
    if (unlocked) add(TrayEntry.Item("Lock now", onClick = lock))
    add(TrayEntry.Item("Quit ElbeRia", onClick = quit))
}

/**
 * One running instance. A second launch leaves a note in [showNote] for the first
 * instead of opening another window.
 */
private fun firstInstance(): Boolean = try {
    // The folder must exist before FileChannel.open can create the lock file. Any failure here
    // lands in the catch and lets the app start.
    val dir = File(System.getProperty("user.home"), ".cache/elberia").apply { mkdirs() }
    val ch = FileChannel.open(File(dir, "lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    val lock = ch.tryLock()
    // The lock is kept in instanceLock so the channel and its lock stay held for the life of the
    // process. A second copy gets null from tryLock, closes its own channel and reports false.
    if (lock == null) { ch.close(); false } else { instanceLock = lock; true }
} catch (_: Throwable) { true /* can't tell — start anyway */ }

private var instanceLock: FileLock? = null

/**
 * This is a getter, so the path is rebuilt on each read. The note sits in the same folder as the
 * lock file.
 */
private val showNote get() = File(System.getProperty("user.home"), ".cache/elberia/show")

/**
 * Takes the first argument ending in .lvault, case-insensitively. Returns null when it is not an
 * existing file or is 8,000,000 bytes or more.
 */
private fun fileArg(args: Array<String>): File? =
    args.firstOrNull { it.endsWith(".lvault", ignoreCase = true) }
        ?.let(::File)?.takeIf { it.isFile && it.length() < 8_000_000 }

fun main(args: Array<String>) {
    // The browser extension's native messaging host is this same binary.
    if ("--native-host" in args) { NativeHost.run(); System.exit(0); return }

    // With no arguments firstOrNull() is null, which is never a command, so the app starts
    // normally.
    if (args.firstOrNull() in CliArgs.COMMANDS) {
        System.out.flush()
        System.exit(CliMain.run(args))
        return
    }

    if (!firstInstance()) {                 // already running: forward the intent, don't duplicate
        val f = fileArg(args)
        // A bare second launch leaves no note and just exits. The note is "open <path>" or "show",
        // and the polling loop below reads it.
        if ("--unlock" in args || "--browser" in args || f != null) runCatching {
            showNote.parentFile.mkdirs()
            showNote.writeText(if (f != null) "open ${f.absolutePath}\n" else "show\n")
        }
        return
    }
    Backdrop.kind = RingKind.PORTAL
    val platform = DesktopPlatform()
    // Nobody else on this computer should be able to read the data folder.
    PrivateFiles.mkdirs(platform.dataDir)
    val tightened = PrivateFiles.tighten(platform.dataDir)
    if (tightened.isNotEmpty()) System.err.println(
        "ElbeRia: made its folder private (only you can open it): changed ${tightened.size} item(s): " +
            tightened.take(30).joinToString(", "),
    )
    // Own uid for the peer checks; -1 when /proc is not there.
    val ownUid = runCatching {
        // Each socket block below reads the uid again inside its own runCatching. Without /proc
        // that block throws and its socket is never started.
        Files.getAttribute(File("/proc/self").toPath(), "unix:uid") as Int
    }.getOrDefault(-1)

    val model = VaultModel(
        platform,
        link = MultiZalvoTixLink(
            DesktopZalvoTixLink(),
            { EditionLinks.links(AllowedAppsFile(File(platform.dataDir, "allowed-apps.json")).all(), LinuxPeerFacts, ownUid) },
        ),
        places = DesktopVpnPlaces(),
        desktop = true,
    )
    // This is logged here rather than at tighten() because the model did not exist yet.
    if (tightened.isNotEmpty()) model.activity.add("Made ElbeRia's folder on this computer private (${tightened.size} item(s) changed)")
    val allowed = File(platform.dataDir, "control-allowed")
    // The control socket: other programs of this user can drive the running copy.
    runCatching {
        val uid = Files.getAttribute(File("/proc/self").toPath(), "unix:uid") as Int
        ControlSocket(
            ControlSocket.defaultPath(),
            ControlHandler(ModelControl(model)),
            LinuxPeerFacts,
            uid,
            // Asked once; a "yes" is remembered in the control-allowed file.
            firstUse = {
                allowed.isFile || model.ask(
                    "Allow this program to ask for your passwords?",
                    "A program that looks like ZalvoTix needs your servers' keys to sign in to them, but it isn't the installed ZalvoTix app. Only allow it if you started it yourself.",
                ).also { if (it) { allowed.parentFile.mkdirs(); allowed.writeText("yes\n") } }
            },
            setUp = { model.hasConnector() || model.hasConnectorFile },
            unlocked = { model.keyring != null },
            editions = EditionPeers(
                list = { model.allowedAppsFile.all() },
                store = model.allowedAppsFile,
                pending = PendingAllows(
                    nowMs = { System.currentTimeMillis() },
                    newNonce = { java.util.UUID.randomUUID().toString() },
                ),
                // The human answers, with the window brought forward; the decision
                // wrote the pins, so they are reloaded afterwards.
                ask = { who ->
                    model.openedByCaller = true
                    model.platform.bringForward(NudgeText.edition(who.name))
                    model.askEdition(who).also { model.reloadAllowedApps() }
                },
            ),
        ).start()
    }
    // The command-line helper's socket and the SSH agent socket.
    runCatching {
        val uid = Files.getAttribute(File("/proc/self").toPath(), "unix:uid") as Int
        val cli = ModelCli(model)
        CliSocket(CliSocket.defaultPath(), CliHandler(cli, model.cliGrants), uid).start()
        AgentSocket(AgentSocket.defaultPath(), SshAgentProtocol(cli.agent()), uid).start()
    }
    // The browser's socket and its door.
    runCatching {
        val uid = Files.getAttribute(File("/proc/self").toPath(), "unix:uid") as Int
        val never = FileNeverHere(File(platform.dataDir, "browser-never.txt"))
        model.neverSites = never
        BrowserTrace.file = File(platform.dataDir, "browser-trace.log")
        // The socket is built before the door, because the door needs the socket. Until the door
        // is assigned, the seen-callback does nothing.
        var door: DesktopBrowserDoor? = null
        val sock = BrowserSocket(
            BrowserSocket.defaultPath(),
            BrowserHandler(ModelBrowserPort(model), never),
            LinuxPeerFacts,
            uid,
            { door?.markSeen() },
        )
        sock.start()
        // Activity lines are posted through model.later instead of being added directly.
        door = DesktopBrowserDoor(platform.dataDir, { sock }, { line -> model.later { model.activity += line } })
            .also { platform.door = it; it.recheck() }
        stopStaleBrowserHelpers(uid)
    }
    // The new-version watcher.
    VaultUpdates.watcher = DesktopUpdates.watcher(
        File(platform.dataDir, "config").also(PrivateFiles::mkdirs),
        "elberia", "ElbeRia", "elberia", "0.1.78",
        listOf("/opt/elberia/bin/elberia"),
        { platform.front?.invoke() },
    )
    val autoType = DesktopAutoType(model, platform)
    platform.fill = autoType
    autoType.start()

    // A vault file given on the command line.
    fileArg(args)?.let { f -> runCatching { model.openBackupText(f.readText(), f.name) } }
    if ("--unlock" in args) model.unlockReason = "The ZalvoTix app is asking to continue"
    // If both flags are given, this later assignment wins.
    if ("--browser" in args) model.unlockReason = "The browser is asking to continue"

    application {
        // Start hidden when started for the tray.
        val visible = remember { mutableStateOf(!args.contains("--tray")) }
        val winState = rememberWindowState(size = DpSize(680.dp, 820.dp))
        platform.front = { invokeFront(platform, winState, visible, model) }
        // A second launch leaves a note instead of opening another window; answer it here.
        LaunchedEffect(Unit) {
            while (true) {
                // A failed read counts as no note. The file is deleted before acting, so each note
                // is answered once.
                val note = runCatching { showNote.takeIf { it.isFile }?.readText() }.getOrNull()
                if (note != null) {
                    showNote.delete()
                    if (note.startsWith("open ")) {
                        // The path comes from the "open " line, with its trailing newline trimmed.
                        val f = File(note.removePrefix("open ").trim())
                        runCatching { model.openBackupText(f.readText(), f.name) }
                    }
                    invokeFront(platform, winState, visible, model)
                }
                delay(500)
            }
        }
        platform.minimise = { winState.isMinimized = true }
        // This is recomputed on each recomposition. Changing it cancels the loop below and
        // restarts it with the new value.
        val onScreen = visible.value && !winState.isMinimized
        LaunchedEffect(onScreen) {
            // While the window is on screen, keep pending requests from expiring unseen.
            while (onScreen) {
                model.purgeExpired()
                model.sweepAppLockPins()
                delay(1_000)
            }
        }
        val unlocked = model.keyring != null
        // Closing only minimises. visible stays true, so the window and the app keep running.
        val close = { winState.isMinimized = true }                  // close minimises
        val show = { invokeShow(winState, visible) }
        val lock = { SwingUtilities.invokeLater { model.lock() } } // Swing thread
        val quit = ::exitApplication
        // The fill runs on a daemon thread, off the UI thread, so it cannot keep the JVM alive.
        // Failures are swallowed.
        val fill = { Thread { runCatching { autoType.fill() } }.apply { isDaemon = true }.start() }
        val trayEntries = trayMenu(unlocked, show, lock, quit, fill)

        // The tray. On Linux this is our own StatusNotifierItem; Compose's Tray is the
        // fallback when that could not be started.
        val sni = remember { mutableStateOf<SniTray?>(null) }
        val sniTried = remember { mutableStateOf(false) }
        // Keyed on Unit, so the StatusNotifierItem is started once. The menu and pixmap are
        // refreshed later by the effect below.
        DisposableEffect(Unit) {
            var started: SniTray? = null
            if (System.getProperty("os.name").lowercase().contains("linux")) {
                val n = SniTray { invokeShow(winState, visible) }
                if (n.start(vaultImage(64, lockDot(unlocked)),
                        if (unlocked) "ElbeRia: unlocked" else "ElbeRia: locked", trayEntries)) {
                    started = n
                    sni.value = n
                } else {
                    n.close()
                }
            }
            // The Compose Tray waits for this flag, so both trays never appear while the SNI
            // attempt is still pending.
            sniTried.value = true
            // Only an item this effect started is closed and cleared.
            onDispose { started?.close(); if (started != null) sni.value = null }
        }
        // Live: pixmap (repaint on lock change) and menu (rebuild on unlock/lock).
        LaunchedEffect(sni.value, unlocked) { sni.value?.update(vaultImage(64, lockDot(unlocked)), if (unlocked) "ElbeRia: unlocked" else "ElbeRia: locked", trayEntries) }
        // The image is remembered per lock state, so the 32 px image is not redrawn on every
        // recomposition.
        val icon = remember(unlocked) { BitmapPainter(vaultImage(32, lockDot(unlocked)).toComposeImageBitmap()) }
        if (sniTried.value && sni.value == null) Tray(
            icon = icon,
            tooltip = if (unlocked) "ElbeRia: unlocked" else "ElbeRia: locked",
            onAction = { invokeShow(winState, visible) },
        ) {
            for (entry in trayEntries) when (entry) {
                is TrayEntry.Item -> Item(entry.text, enabled = entry.enabled, onClick = entry.onClick)
                else -> Separator()
            }
        }

        // The fill picker's own window, only while a pick is in progress.
        val picker = autoType.picker
        // This window exists only while autoType.picker is non-null.
        if (picker != null) Window(
            onCloseRequest = { autoType.closePicker() },
            state = rememberWindowState(
                position = WindowPosition(Alignment.Center),
                size = DpSize(560.dp, 560.dp),
            ),
            title = "ElbeRia: fill a login", icon = BitmapPainter(vaultImage(64).toComposeImageBitmap()),
            undecorated = true, resizable = false,
            alwaysOnTop = true,
        ) { fillPicker(autoType, picker) }

        Window(
            onCloseRequest = close, visible = visible.value, state = winState,
            title = "ElbeRia", icon = BitmapPainter(vaultImage(128).toComposeImageBitmap()),
        ) { mainContent(platform, model) }
    }
}

private fun invokeShow(winState: WindowState, visible: MutableState<Boolean>) {
    visible.value = true
    winState.isMinimized = false
}

/**
 * Bring the running copy forward and give it the keyboard. Returns whether the window
 * was already on screen and active.
 */
private fun invokeFront(
    platform: DesktopPlatform,
    winState: WindowState,
    visible: MutableState<Boolean>,
    model: VaultModel,
): Boolean {
    val w = platform.window
    // This is read before visible and isMinimized are changed below, so it reflects the state
    // before the call.
    val wasActive = visible.value && !winState.isMinimized && (w?.isActive == true)
    visible.value = true
    winState.isMinimized = false
    SwingUtilities.invokeLater {
        w?.apply { toFront(); requestFocus(); requestFocusInWindow() }
        // Where the window system ignores the request, KWin can raise the window.
        if (!wasActive && w != null && KwinRaise.available()) {
            // A daemon thread that waits 150 ms, then asks KWin to raise the window. It runs only
            // when the window was not already active.
            Thread { Thread.sleep(150); KwinRaise.raise() }
                .apply { isDaemon = true }.start()
        }
        // Move the keyboard into the unlock field now and once more after the window is shown.
        model.focusUnlock++
        Timer(450) { model.focusUnlock++ }.apply { isRepeats = false; start() }
        // The taskbar attention request is made only when the window was not already on screen and
        // active, and only where the platform supports it.
        if (!wasActive && w != null) runCatching {
            if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW)) {
                Taskbar.getTaskbar().requestWindowUserAttention(w)
            }
        }
    }
    return wasActive
}

/** Ends this user's native-host helpers whose binary was replaced on disk. */
fun stopStaleBrowserHelpers(uid: Int) {
    // Numeric entries in /proc are process ids. Without /proc, listFiles returns null and the
    // function returns.
    val procs = File("/proc").listFiles { f -> f.name.all(Char::isDigit) } ?: return
    for (p in procs) runCatching {
        if (Files.getAttribute(p.toPath(), "unix:uid") as Int == uid) {
            // cmdline separates arguments with NUL characters.
            val cmd = File(p, "cmdline").readText().split('\u0000')
            if (cmd.getOrNull(0) == "/opt/elberia/bin/elberia" && cmd.contains("--native-host")) {
                val exe = runCatching { Files.readSymbolicLink(File(p, "exe").toPath()).toString() }.getOrDefault("")
                // Linux appends " (deleted)" to the exe link once the binary is removed. An
                // unreadable link gives "", so that process is left alone.
                if (exe.endsWith(" (deleted)")) {
                    // destroy() requests normal termination, not a forced kill.
                    ProcessHandle.of(p.name.toLong()).ifPresent { it.destroy() }
                }
            }
        }
    }
}
