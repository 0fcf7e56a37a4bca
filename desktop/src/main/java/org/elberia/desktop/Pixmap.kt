package org.elberia.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** D-Bus struct (iiay): an image's width, height and pixel bytes. */
class Pixmap(@Position(0) val width: Int, @Position(1) val height: Int, @Position(2) val data: ByteArray) : Struct()
