/*
 * D-Bus proxy for KWin's scripting service: loadScript returns the new script's id, and
 * unloadScript removes a script by name.
 */
package org.elberia.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

@DBusInterfaceName("org.kde.kwin.Scripting")
interface KWinScripting : DBusInterface {
    fun loadScript(file: String, name: String): Int
    fun unloadScript(name: String): Boolean
}
