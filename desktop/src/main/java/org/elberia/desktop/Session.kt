package org.elberia.desktop

import java.io.File

/** What we are running under. Detection only — never acts on the desktop. */
object Session {

    /**
     * A session counts as Wayland if either XDG_SESSION_TYPE says so or WAYLAND_DISPLAY is set. A
     * missing variable counts as false.
     */
    val wayland: Boolean
        get() = System.getenv("XDG_SESSION_TYPE").equals("wayland", ignoreCase = true) ||
            !System.getenv("WAYLAND_DISPLAY").isNullOrEmpty()

    val kde: Boolean
        get() = System.getenv("XDG_CURRENT_DESKTOP").orEmpty().contains("KDE", ignoreCase = true)

    /** True if [cmd] is on PATH. */
    fun has(cmd: String): Boolean =
        System.getenv("PATH").orEmpty().split(':').any { File(it, cmd).canExecute() }

    /** Human-readable session, e.g. "KDE Plasma on Wayland". */
    fun describe(): String {
        val de = when {
            kde -> "KDE Plasma"
            else -> System.getenv("XDG_CURRENT_DESKTOP")?.takeIf { it.isNotEmpty() } ?: "this desktop"
        }
        // Any session not detected as Wayland is reported as X11.
        return de + if (wayland) " on Wayland" else " on X11"
    }
}
