/*
 * Two-field D-Bus reply tuple: a revision, then a layout.
 */
package org.elberia.desktop

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

class LayoutReply<A, B>(
    @Position(0) val revision: A,
    @Position(1) val layout: B,
) : Tuple()
