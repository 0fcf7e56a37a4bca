package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.ServerVault

/** A probe ask: the server, its vault, and whether this device is a member. */
internal class ProbeLinkedAsk(
    val s: VaultLinkServer, val vault: ServerVault, val member: Boolean,
)
