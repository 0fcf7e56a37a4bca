/*
 * Reads the caption and window class of KWin's active window by loading a generated KWin script
 * that sends both back over D-Bus. read() publishes a pending future, runs the script, then blocks
 * until answer() completes that future or 1.5 seconds pass. Any failure or timeout returns null,
 * and the script is always unloaded afterwards.
 */
package org.elberia.desktop

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.freedesktop.dbus.connections.impl.DBusConnection

class KWinActiveWindow(
    private val conn: DBusConnection,
    private val dir: File,
) : ActiveWindow {

    /**
     * The future of the read in progress, which answer() completes. It is null between reads, so
     * an answer arriving then is dropped.
     */
    @Volatile private var waiting: CompletableFuture<Pair<String, String>>? = null

    fun answer(caption: String, appClass: String) {
        waiting?.complete(caption to appClass)
    }

    override fun read(): Pair<String, String>? {
        val f = CompletableFuture<Pair<String, String>>()
        waiting = f
        val name = "elberia-title"
        try {
            dir.mkdirs()
            val js = File(dir, "title.js")
            js.writeText(
                "var w = (workspace.activeWindow !== undefined) ? workspace.activeWindow : workspace.activeClient;\n" +
                "callDBus(\"org.elberia.Desktop\", \"/AutoType\", \"org.elberia.AutoType\", \"Title\", " +
                "w ? String(w.caption) : \"\", w ? String(w.resourceClass) : \"\");"
            )
            val scripting = conn.getRemoteObject("org.kde.KWin", "/Scripting", KWinScripting::class.java)
            // Removes any script still loaded under this name, so loadScript registers a fresh
            // copy.
            runCatching { scripting.unloadScript(name) }
            val id = scripting.loadScript(js.absolutePath, name)
            // The script object path differs between KWin versions; try each until one runs.
            val ran = listOf("/Scripting/Script$id", "/$id").any { p ->
                runCatching {
                    conn.getRemoteObject("org.kde.KWin", p, KWinScript::class.java).run()
                }.isSuccess
            }
            if (!ran) return null
            // A timeout throws TimeoutException, which the catch below turns into null.
            return f.get(1500, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            return null
        } finally {
            // Cleared first so a late answer cannot complete a finished read.
            waiting = null
            runCatching { conn.getRemoteObject("org.kde.KWin", "/Scripting", KWinScripting::class.java).unloadScript(name) }
        }
    }
}
