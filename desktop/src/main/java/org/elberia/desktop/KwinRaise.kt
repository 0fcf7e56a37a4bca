package org.elberia.desktop

import java.io.File
import java.util.concurrent.TimeUnit

// Brings the ElbeRia window to the front under KDE by loading a throwaway
// KWin script that un-minimises and activates it, via qdbus.
object KwinRaise {
    // Window class of our main window, matched case-insensitively by the KWin script.
    private const val WINDOW_CLASS = "org-elberia-desktop-mainkt"

    /**
     * True only in a KDE session with qdbus6 or qdbus executable.
     */
    fun available(): Boolean =
        (System.getenv("XDG_CURRENT_DESKTOP") ?: "").contains("KDE", ignoreCase = true) && qdbus() != null

    private fun qdbus(): String? =
        listOf("/usr/bin/qdbus6", "/usr/bin/qdbus").firstOrNull { File(it).canExecute() }

    fun raise(): Boolean {
        val q = qdbus() ?: return false
        val desktop = System.getenv("XDG_CURRENT_DESKTOP") ?: ""
        // Checked again because raise can be called without available.
        if (!desktop.contains("KDE", ignoreCase = true)) return false
        // The script file is written under the user's cache directory.
        val cache = File(System.getProperty("user.home"), ".cache/elberia").apply { mkdirs() }
        // A fresh file per call, deleted in finally whatever happens.
        val js = File.createTempFile("raise-", ".js", cache)
        try {
            js.writeText(
                """
                var ws = workspace.windowList();
                for (var i = 0; i < ws.length; i++) {
                  var w = ws[i];
                  if (w.normalWindow && String(w.resourceClass).toLowerCase() == "$WINDOW_CLASS") { w.minimized = false; workspace.activeWindow = w; break; }
                }
                """.trimIndent()
            )
            // Unique per call, so repeated raises never reuse a loaded script's name.
            val name = "elberia-raise-${System.nanoTime()}"
            // qdbus should print only the script id. Merged error text or a timeout gives no
            // number, so the raise fails.
            val id = run(
                q, "org.kde.KWin", "/Scripting", "org.kde.kwin.Scripting.loadScript",
                js.absolutePath, name
            )?.trim()?.toIntOrNull() ?: return false
            // Output of run and stop is ignored; true only means the script was loaded.
            run(q, "org.kde.KWin", "/Scripting/Script$id", "org.kde.kwin.Script.run")
            // Give KWin a moment to run the script before stopping it.
            Thread.sleep(300)
            run(q, "org.kde.KWin", "/Scripting/Script$id", "org.kde.kwin.Script.stop")
            return true
        } catch (_: Exception) {
            return false
        } finally {
            js.delete()
        }
    }

    private fun run(vararg cmd: String): String? = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // A qdbus call still running after 5 s is killed and counts as failed.
        if (!p.waitFor(5, TimeUnit.SECONDS)) { p.destroyForcibly(); null }
        else p.inputStream.bufferedReader().readText()
    } catch (_: Exception) { null }
}
