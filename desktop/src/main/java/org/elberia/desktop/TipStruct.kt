/*
 * A D-Bus struct whose Position indices fix the wire order of icon name, pixmaps, title and text.
 */
package org.elberia.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

class TipStruct(
    @field:Position(0) val icon: String,
    @field:Position(1) val pixmaps: List<Pixmap>,
    @field:Position(2) val title: String,
    @field:Position(3) val text: String,
) : Struct()
