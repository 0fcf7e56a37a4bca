/*
 * Declares a dbus-java proxy for the portal's RemoteDesktop interface; a session is created, has
 * devices selected, then is started before any keysym is sent.
 */
package org.elberia.desktop

import kotlin.jvm.JvmSuppressWildcards

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

@DBusInterfaceName("org.freedesktop.portal.RemoteDesktop") @JvmSuppressWildcards
interface PortalRemoteDesktop : DBusInterface {
  /**
   * Returns a request path whose outcome arrives later as a Response signal.
   */
  fun CreateSession(options: Map<String, Variant<*>>): DBusPath
  fun SelectDevices(session: DBusPath, options: Map<String, Variant<*>>): DBusPath
  fun Start(session: DBusPath, parent: String, options: Map<String, Variant<*>>): DBusPath
  fun NotifyKeyboardKeysym(session: DBusPath, options: Map<String, Variant<*>>, keysym: Int, state: UInt32)
}
