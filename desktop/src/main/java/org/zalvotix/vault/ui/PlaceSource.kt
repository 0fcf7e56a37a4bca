/*
 * Seam for looking up a server's location by its id.
 */
package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.WhereReply

/** Asks where a server is; null when there is no answer. */
interface PlaceSource {
    fun where(serverId: String): WhereReply?
}
