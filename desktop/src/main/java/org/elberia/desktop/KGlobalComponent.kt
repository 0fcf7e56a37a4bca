package org.elberia.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal

/** The per-component kglobalaccel interface, carrying the signal emitted on a shortcut press. */
@DBusInterfaceName("org.kde.kglobalaccel.Component")
interface KGlobalComponent : DBusInterface {
    /** `globalShortcutPressed` — (component, shortcut, timestamp). */
    @DBusMemberName("globalShortcutPressed")
    class GlobalShortcutPressed(
        path: String,
        val component: String,
        val shortcut: String,
        val timestamp: Long,
    ) : DBusSignal(path, component, shortcut, timestamp)
}
