package org.elberia.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32

/** The kglobalaccel calls used to register actions and bind their shortcuts. */
@DBusInterfaceName("org.kde.KGlobalAccel")
interface KGlobalAccel : DBusInterface {
    /** Set the keys of an action; returns the keys now bound. */
    fun setShortcut(actionId: List<String>, keys: List<Int>, flags: UInt32): List<Int>

    /** Register an action. */
    fun doRegister(actionId: List<String>)
}
