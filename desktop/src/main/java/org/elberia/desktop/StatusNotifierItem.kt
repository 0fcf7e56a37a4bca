/*
 * Declares the D-Bus tray item interface: methods the host calls on clicks and scrolls, plus
 * signals prompting the host to re-read the icon or tooltip.
 */
package org.elberia.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal

/**
 * StatusNotifierItem — the D-Bus interface of a tray item, via org.freedesktop.dbus-java.
 */
@DBusInterfaceName("org.kde.StatusNotifierItem")
interface StatusNotifierItem : DBusInterface {
    fun Activate(x: Int, y: Int)
    fun SecondaryActivate(x: Int, y: Int)
    fun ContextMenu(x: Int, y: Int)
    fun Scroll(delta: Int, orientation: String)
    /**
     * Each signal carries only the path of the object emitting it.
     */
    class NewIcon(path: String) : DBusSignal(path)
    class NewToolTip(path: String) : DBusSignal(path)
}
