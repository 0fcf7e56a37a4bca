/*
 * Registers a global shortcut with KDE's kglobalaccel over D-Bus and runs a callback when it
 * fires. bind() claims the key, and listen() installs the signal handler that reacts to presses.
 */
package org.elberia.desktop

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.types.UInt32

class KdeShortcut(
    private val conn: DBusConnection,
    private val onPressed: () -> Unit,
) {
    private val action = listOf("elberia", "fill", "ElbeRia", "Fill a login")

    fun bind(qtKey: Int): Boolean {
        return try {
            val ga = conn.getRemoteObject("org.kde.kglobalaccel", "/kglobalaccel", KGlobalAccel::class.java)
            ga.doRegister(action)
            val got = ga.setShortcut(action, listOf(qtKey), UInt32(6))
            // Only counts as bound if the first key reported back is the requested one; an empty
            // or different result is failure.
            got.firstOrNull() == qtKey
        } catch (e: Exception) {
            false
        }
    }

    fun listen() {
        conn.addSigHandler(KGlobalComponent.GlobalShortcutPressed::class.java) { s ->
            if (s.component == "elberia" && s.shortcut == "fill") {
                // Runs the callback on a daemon thread, off the signal handler, and swallows its
                // exceptions.
                Thread { runCatching { onPressed() } }.apply { isDaemon = true }.start()
            }
        }
    }
}
