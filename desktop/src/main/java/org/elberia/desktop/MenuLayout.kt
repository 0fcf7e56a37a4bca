package org.elberia.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

// D-Bus menu layout struct (ia{sv}av): item id, its properties and its child items.
class MenuLayout(
    @field:Position(0) val id: Int,
    @field:Position(1) val props: Map<String, Variant<*>>,
    @field:Position(2) val children: List<Variant<*>>,
) : Struct()
