@file:JvmName("ItemTextKt")

package org.zalvotix.vault.core

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * Whether [address] and one of this device's addresses are both in the private
 * range (null when [address] is not in it).
 */
fun onSamePrivateNetwork(address: String, locals: List<String> = localAddresses()): Boolean? {
    // Null means the address itself is outside the range. False means it is inside, but no local
    // address is.
    if (!inVpn(address)) return null
    return locals.any { inVpn(it) }
}

/** The device's IPv4 addresses on interfaces that are up; empty when they can't be read. */
fun localAddresses(): List<String> = try {
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { runCatching { it.isUp }.getOrDefault(false) }
        .flatMap { Collections.list(it.inetAddresses) }
        .filterIsInstance<Inet4Address>()
        .mapNotNull { it.hostAddress }
} catch (e: Exception) {
    emptyList()
}

/** In 100.64.0.0/10 - the CGNAT range. */
private fun inVpn(a: String): Boolean {
    val p = a.split('.').mapNotNull { it.toIntOrNull() }
    return p.size == 4 && p[0] == 100 && p[1] in 64..127
}
