package org.elberia.desktop

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder

/** A private (non-shared) session-bus connection for the fill door.
 *  null → no session bus could be reached. Only build() is guarded; closing the connection is
 *  the owner's call. */
object FillBus {
    fun connect(): DBusConnection? = try {
        // Unshared, so closing it never drops a connection other users of the session bus hold.
        DBusConnectionBuilder.forSessionBus().withShared(false).build()
    } catch (_: Throwable) {
        null
    }
}
