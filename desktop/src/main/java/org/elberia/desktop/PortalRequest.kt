/*
 * Lets the portal's Response signal, sent on a request's own object path, be received and decoded.
 */
package org.elberia.desktop

import kotlin.jvm.JvmSuppressWildcards

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

@DBusInterfaceName("org.freedesktop.portal.Request")
interface PortalRequest : DBusInterface {
  /**
   * A zero code means success; results holds the reply's named values.
   */
  @JvmSuppressWildcards class Response(path: String, val code: UInt32, val results: Map<String, Variant<*>>) : DBusSignal(path, code, results)
}
