package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.vault.core.DirectoryAnswer
import org.zalvotix.vault.core.KeptAnswer

/**
 * Everything ElbeRia asks ZalvoTix. Without a link, the defaults answer with the reason
 * "no-link" (or null, or a not-ok answer) instead of throwing.
 */
interface ZalvoTixLink {
    /** The servers ZalvoTix offers to this vault, or null. */
    fun servers(): List<VaultLinkServer>?

    /** Open ZalvoTix. */
    fun openApp(): Boolean = false

    /** Register this phone with a server using a signup value. */
    fun register(serverId: String, signup: String): String? =
        "no-link"

    /** Whether vaults are set up automatically. */
    val autoVaults: Boolean
        get() = true

    /** The backup offer and the reason that goes with it. */
    fun backupLink(): Pair<String?, String> = null to "no-link"

    /**
     * Turns backupLink's pair into a BackupOffer. Without a link, the offer is null and the reason
     * is "no-link".
     */
    fun backupOffer(): BackupOffer {
        val (offer, why) = backupLink()
        return BackupOffer(offer, why)
    }

    /** Copy a vault to or from one server; [action] names the direction. */
    fun vaultCopy(serverId: String, action: String): VaultLinkReply? = null

    /** Let a device key in on one server, with a label for it. */
    fun allowDeviceKey(
        serverId: String,
        publicLine: String,
        label: String,
    ): String? = "no-link"

    /** Ask ZalvoTix for a reset on one server. */
    fun askReset(serverId: String): String? =
        "no-link"

    /** Ask ZalvoTix where one server is. */
    fun where(serverId: String): WhereReply? =
        null

    /** Report this phone's own public key line to ZalvoTix. */
    fun reportOwnKey(publicLine: String): String? = "no-link"

    /** Run one keyring operation [op] on a server. */
    fun keyring(
        serverId: String,
        op: String,
        text: String = "",
        replaces: String = "",
    ): KeptAnswer = KeptAnswer(false, "no-link")

    /** Ask ZalvoTix about a server's machines with [method] on [path]. */
    fun machines(
        serverId: String,
        method: String,
        path: String = "",
        body: String = "",
    ): MachinesAnswer = MachinesAnswer(false, 0, "", "no-link")

    /** Look up people on a server by a search text and by email. */
    fun people(
        serverId: String,
        find: String,
        emails: List<String>,
    ): DirectoryAnswer =
        DirectoryAnswer(false)
}
