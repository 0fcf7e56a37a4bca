/*
 * Implements ZalvoTixLink by sending named requests to the ZalvoTix desktop app over a local
 * socket file. Most methods first require that file to exist, encode their arguments with
 * VaultLinkWire, and send them through ask, which wraps call in the per-method limits from
 * LinkCalls. They then map the reply to a result type. In the methods returning String?, null
 * means success and "no-link" means no socket file or no reply.
 */
package org.elberia.desktop

import java.io.File
import org.zalvotix.admin.platform.DesktopVaultLink
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkRequest
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.admin.vpn.VaultLinkWire
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.vault.core.DirectoryAnswer
import org.zalvotix.vault.core.KeptAnswer
import org.zalvotix.vault.ui.BackupOffer
import org.zalvotix.vault.ui.KeptReplies
import org.zalvotix.vault.ui.ZalvoTixLink
import org.zalvotix.vault.ui.LinkCalls
import org.zalvotix.vault.ui.MachinesAnswer
import org.zalvotix.vault.ui.MachinesReplies
import org.zalvotix.vault.ui.PeopleReplies

class DesktopZalvoTixLink(
    private val socket: File? = DesktopVaultLink.defaultSocket(),
    private val call: (File, String, String) -> VaultLinkReply? = DesktopVaultLink::call,
) : ZalvoTixLink {
    /**
     * This starts true and changes only when a servers reply is ok and not locked.
     */
    @Volatile override var autoVaults = true
    /**
     * Returns true once the launcher process starts, not when the app is actually up. The
     * launcher's output is discarded.
     */
    override fun openApp(): Boolean = try {
        ProcessBuilder("gtk-launch", "zalvotix-desktop-ZalvoTix")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        true
    } catch (_: Exception) {
        false
    }

    /**
     * LinkCalls.limit gives a time budget and a flag for this method name, and LinkCalls.grace
     * gives a further per-method value. If the call is abandoned, outgoing can report that through
     * gaveUp.
     */
    private fun ask(f: File, method: String, json: String, gaveUp: (LinkCalls.GaveUp) -> Unit = {}): VaultLinkReply? {
        val (ms, makesWay) = LinkCalls.limit(method)
        return LinkCalls.outgoing(ms, makesWay, LinkCalls.grace(method), gaveUp = gaveUp) { call(f, method, json) }
    }

    override fun servers(): List<VaultLinkServer>? {
        val f = socket?.takeIf { it.exists() } ?: return null
        // A missing socket, no reply, a failed reply and a locked vault all return null alike.
        val r = ask(f, "servers", "") ?: return null
        if (r.ok && !r.locked) autoVaults = r.autoVaults
        return if (r.ok && !r.locked) r.servers else null
    }

    override fun register(serverId: String, signup: String): String? {
        val f = socket?.takeIf { it.exists() } ?: return "no-link"
        val r = ask(f, "register", VaultLinkWire.request(VaultLinkRequest(serverId, signupToken = signup)))
            ?: return "no-link"
        if (r.ok) return null
        // Prefers the app's own error text and falls back to a fixed message when the app gives
        // none.
        return r.error ?: "The ZalvoTix app couldn't sign it up."
    }

    override fun askReset(serverId: String): String? {
        val f = socket?.takeIf { it.exists() } ?: return "no-link"
        val r = ask(f, "askreset", VaultLinkWire.request(VaultLinkRequest(serverId)))
            ?: return "no-link"
        if (r.ok) return null
        // An "unknown" error is reported as "no-link", the same as a missing socket. Any other
        // error passes through.
        return if (r.error == "unknown") "no-link"
               else r.error ?: "The ZalvoTix app couldn't ask."
    }

    override fun backupOffer(): BackupOffer {
        val none = BackupOffer(null, "no-link")
        val f = socket?.takeIf { it.exists() } ?: return none
        val r = ask(f, "backup", "") ?: return none
        val link = r.link
        // Success needs both ok and a link. An ok reply with no link falls to the else branch.
        return if (r.ok && link != null)
            BackupOffer(link, r.backupName ?: "", r.source, r.deviceName)
        else BackupOffer(null, r.error ?: "The ZalvoTix app has no LibreBackup.")
    }

    override fun vaultCopy(serverId: String, action: String): VaultLinkReply? {
        val f = socket?.takeIf { it.exists() } ?: return null
        // Returns the raw reply without checking ok. It is null only when there is no socket or no
        // reply.
        return ask(f, "copy", VaultLinkWire.request(VaultLinkRequest(serverId, action = action)))
    }

    override fun allowDeviceKey(serverId: String, publicLine: String, label: String): String? {
        val f = socket?.takeIf { it.exists() } ?: return "no-link"
        val r = ask(f, "allowkey",
            VaultLinkWire.request(VaultLinkRequest(serverId, publicKey = publicLine, deviceLabel = label)))
            ?: return "no-link"
        if (r.ok) return null
        return if (r.error == "unknown") "no-link"
               else r.error ?: "The ZalvoTix app couldn't add it."
    }

    override fun where(serverId: String): WhereReply? =
        socket?.takeIf { it.exists() }?.let { f ->
            ask(f, "where", VaultLinkWire.request(VaultLinkRequest(serverId)))
        }?.takeIf { it.ok }?.where

    override fun keyring(serverId: String, op: String, text: String, replaces: String): KeptAnswer {
        val f = socket?.takeIf { it.exists() } ?: return KeptAnswer(false, "no-link")
        val r = ask(f, "keyring",
            VaultLinkWire.request(VaultLinkRequest(serverId, keyringOp = op, keyringText = text, keyringReplaces = replaces)))
            ?: return KeptAnswer(false, "no-link")
        // Unlike the methods above, a reply that is not ok is still handed to KeptReplies.of
        // rather than turned into "no-link".
        return KeptReplies.of(r)
    }

    override fun people(serverId: String, find: String, emails: List<String>): DirectoryAnswer {
        // This path returns a readable failure message instead of "no-link".
        val f = socket?.takeIf { it.exists() }
            ?: return PeopleReplies.failed("The ZalvoTix app isn't open on this computer.")
        var gave: LinkCalls.GaveUp? = null
        val r = ask(f, "people",
            VaultLinkWire.request(VaultLinkRequest(serverId, find = find, emails = emails)),
            gaveUp = { gave = it })
        return PeopleReplies.of(r, LinkCalls.silence(gave))
    }

    override fun machines(serverId: String, method: String, path: String, body: String): MachinesAnswer {
        val none = MachinesAnswer(false, error = "no-link")
        val f = socket?.takeIf { it.exists() } ?: return none
        val r = ask(f, "machines",
            VaultLinkWire.request(VaultLinkRequest(serverId, method = method, path = path, body = body)))
            ?: return none
        // Every reply that arrives, ok or not, is mapped by MachinesReplies.of.
        return MachinesReplies.of(r)
    }

    override fun reportOwnKey(publicLine: String): String? {
        val f = socket?.takeIf { it.exists() } ?: return "no-link"
        val r = ask(f, "ownkey",
            VaultLinkWire.request(VaultLinkRequest(publicKey = publicLine, deviceLabel = "elberia")))
            ?: return "no-link"
        if (r.ok) return null
        return if (r.error == "unknown") "no-link"
               else r.error ?: "The ZalvoTix app couldn't take it."
    }
}
