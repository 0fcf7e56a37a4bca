/*
 * Declares the D-Bus menu interface that dbus-java exports; it maps each method and the
 * LayoutUpdated signal to bus messages by name, so names and parameter order must match the
 * interface exactly.
 */
package org.elberia.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** The `com.canonical.dbusmenu` D-Bus interface for exporting a menu. */
@DBusInterfaceName("com.canonical.dbusmenu")
interface DbusMenu : DBusInterface {
    /**
     * Returns the layout revision and the item tree under parentId, to recursionDepth levels.
     */
    fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>):
        LayoutReply<UInt32, MenuLayout>

    fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<GroupProps>

    fun GetProperty(id: Int, name: String): Variant<*>

    /**
     * Delivers a user event, such as a click, on item id.
     */
    fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)

    /**
     * Called before item id's submenu is shown; true asks the caller to refetch the layout.
     */
    fun AboutToShow(id: Int): Boolean

    /** Signals that the menu layout changed. */
    class LayoutUpdated(path: String, val revision: UInt32, val parent: Int) :
        DBusSignal(path, revision, parent)
}
