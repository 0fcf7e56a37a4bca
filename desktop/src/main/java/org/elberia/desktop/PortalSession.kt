/*
 * Lets a portal session be ended through its Close method, by session path.
 */
package org.elberia.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

@DBusInterfaceName("org.freedesktop.portal.Session")
interface PortalSession : DBusInterface { fun Close() }
