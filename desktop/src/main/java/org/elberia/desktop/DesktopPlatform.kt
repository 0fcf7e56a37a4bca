package org.elberia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import org.jetbrains.skia.Image
import org.zalvotix.vault.ui.AutoTypeSettings
import org.zalvotix.vault.ui.BrowserDoorSettings
import org.zalvotix.vault.ui.Nudge
import org.zalvotix.vault.ui.NudgeText
import org.zalvotix.vault.ui.VaultPlatform

/** The desktop's [VaultPlatform]. */
class DesktopPlatform : VaultPlatform {
    // The AWT window that holds Compose.
    @Volatile var window: Window? = null

    // Set once the Compose window exists: raise the window and answer whether it was already
    // on screen, and minimise it again.
    @Volatile var front: (() -> Boolean)? = null
    @Volatile var minimise: (() -> Unit)? = null
    /**
     * Set by each bringForward when it found the window off screen; goBack minimises again only
     * then, and clears it so a later goBack does not minimise twice.
     */
    @Volatile private var hiddenBefore: Boolean = false

    // The desktop's data directory.
    override val dataDir = File(System.getProperty("user.home"), ".local/share/elberia")

    override val keepsFreshOffScreen: Boolean = true
    override val defaultAutoLockMinutes: Int = 60

    override fun copy(text: String) {
        val cb = Toolkit.getDefaultToolkit().systemClipboard
        cb.setContents(StringSelection(text), null)
    }

    override fun saveText(name: String, text: String, then: (Boolean) -> Unit) {
        // A native Save dialog pre-filled with the suggested name. cancel = false;
        // otherwise write the text where the person chose.
        FileDialog(null as Frame?, "Save", FileDialog.SAVE).apply { file = name; isVisible = true }
            .let { d -> d.file?.let { val f = File(d.directory, it); runCatching { f.writeText(text) }.isSuccess } ?: false }
            .also { then(it) }
    }

    override fun saveBytes(name: String, bytes: ByteArray, then: (Boolean) -> Unit) {
        // The binary twin of saveText: the same native Save dialog, writing the raw bytes.
        // Cancel = false; otherwise the bytes land where the person chose.
        FileDialog(null as Frame?, "Save", FileDialog.SAVE).apply { file = name; isVisible = true }
            .let { d -> d.file?.let { val f = File(d.directory, it); runCatching { f.writeBytes(bytes) }.isSuccess } ?: false }
            .also { then(it) }
    }

    override fun printHtml(name: String, html: String, then: (Boolean) -> Unit) {
        // Write the page to a private temp file in the cache directory, open it with the
        // default handler, and delete it again after two minutes (or on exit).
        runCatching {
            val dir = File(System.getProperty("user.home"), ".cache/elberia").also { it.mkdirs() }
            val f = File.createTempFile("print-", ".html", dir)
            // Owner-only read and write is set before the page is written, so the contents land in
            // a file that is already private.
            Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"))
            f.writeText(html)
            f.deleteOnExit()
            Thread {
                // 120000 ms is two minutes; deleteOnExit covers the app closing sooner.
                Thread.sleep(120000)
                f.delete()
            }.apply { isDaemon = true }.start()
            // Success means only that xdg-open started, not that the page was shown or printed.
            ProcessBuilder("xdg-open", f.path).redirectErrorStream(true).start()
            true
        }.also { then(it.getOrDefault(false)) }
    }

    override fun openText(then: (String?) -> Unit) {
        // Pick a file and hand its text to the window. cancel = then(null); otherwise the text.
        FileDialog(null as Frame?, "Open", FileDialog.LOAD).apply { isVisible = true }
            .let { d -> d.file?.let { val f = File(d.directory, it); runCatching { if (f.length() < 8_000_000L) f.readText() else null }.getOrNull() } }
            .also { then(it) }
    }

    @Volatile private var nudge: Process? = null
    override fun bringForward(say: Nudge?) {
        // With no front hook yet the window counts as seen, so no notification is shown.
        val seen = front?.invoke() ?: true
        hiddenBefore = !seen
        if (seen) return
        Thread {
            Thread.sleep(900)
            // After 0.9 s, stop if goBack has since cleared hiddenBefore or a notification process
            // is already running.
            if (!hiddenBefore || nudge != null) return@Thread
            runCatching {
                val n = say ?: NudgeText.other()
                val p = ProcessBuilder("notify-send", "-a", "ElbeRia", "-u", "critical", "-w",
                    "-A", "open=${n.button}", n.title, n.body)
                    .redirectErrorStream(true).start()
                nudge = p
                // With -w, notify-send blocks until the notification closes and prints the chosen
                // action's key; only "open" raises the window.
                val action = p.inputStream.bufferedReader().readText().trim()
                nudge = null
                if (action == "open") front?.invoke()
            }
        }.apply { isDaemon = true }.start()
    }

    override fun goBack() {
        // Destroying the process dismisses a notification still waiting for an answer.
        nudge?.destroy()
        nudge = null
        if (hiddenBefore) { hiddenBefore = false; minimise?.invoke() }
    }

    /** The auto-type bridge. Null until one is set. */
    @Volatile var fill: DesktopAutoType? = null
    override val autoType: AutoTypeSettings? get() = fill

    /** The browser door. Null until one is set. */
    @Volatile var door: DesktopBrowserDoor? = null
    override val browserDoor: BrowserDoorSettings? get() = door

    override fun decodeImage(bytes: ByteArray): ImageBitmap? = runCatching {
        Image.makeFromEncoded(bytes).toComposeImageBitmap()
    }.getOrNull()
}
