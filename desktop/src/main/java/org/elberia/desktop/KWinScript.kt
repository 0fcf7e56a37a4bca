/*
 * D-Bus proxy for one loaded KWin script, used to start it.
 */
package org.elberia.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

@DBusInterfaceName("org.kde.kwin.Script")
interface KWinScript : DBusInterface {
    fun run()
}
