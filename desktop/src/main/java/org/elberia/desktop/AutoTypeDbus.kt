package org.elberia.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/** The D-Bus interface for auto-type. */
@DBusInterfaceName("org.elberia.AutoType")
interface AutoTypeDbus : DBusInterface {
    /** The caption and application class of a window. */
    fun Title(caption: String, appClass: String)
    /** Asks for a fill. */
    fun Fill()
}
