package org.zalvotix.vault.ui

import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.vault.core.DirectoryAnswer
import org.zalvotix.vault.core.KeptAnswer

/** A host running more than one install. It asks the stock link and each edition in turn and keeps the owner
 *  of every server it heard, so each per-server call goes to the install that owns that server. */
class MultiZalvoTixLink(
    private val stock: ZalvoTixLink,
    private val editions: () -> List<ZalvoTixLink>,
) : ZalvoTixLink {

    /** The install last heard holding each server; unknown servers go to [stock]. */
    private val owner = ConcurrentHashMap<String, ZalvoTixLink>()

    /**
     * Taken from stock alone; editions are not asked.
     */
    override val autoVaults: Boolean get() = stock.autoVaults

    private fun all(): List<ZalvoTixLink> = listOf(stock) + editions()
    private fun of(serverId: String): ZalvoTixLink = owner[serverId] ?: stock

    override fun servers(): List<VaultLinkServer>? {
        // The first install to report an id keeps it.
        val seen = LinkedHashMap<String, VaultLinkServer>()
        var any = false
        val mine = HashMap<String, ZalvoTixLink>()
        for (l in all()) {
            // A null list or a thrown exception skips that install, and it does not count as
            // answering.
            val list = try { l.servers() ?: continue } catch (e: Exception) { null } ?: continue
            any = true
            for (s in list) {
                // A null return means this install is the first to report the id. Later duplicates
                // are dropped and do not move the binding.
                if (seen.putIfAbsent(s.id, s) == null) {
                    mine[s.id] = l
                    // The owner is also bound under the server id...
                    s.serverId?.let { mine.putIfAbsent(it, l) }
                    // ...and under its former ids.
                    for (f in s.formerIds) mine.putIfAbsent(f, l)
                }
            }
        }
        // The map is replaced only after every install has been asked. Ids no longer reported then
        // fall back to stock.
        owner.putAll(mine)
        owner.keys.retainAll(mine.keys)
        // Null only when no install answered. One install returning an empty list still gives an
        // empty list, not null.
        return if (any) seen.values.toList() else null
    }

    override fun register(serverId: String, signup: String) = of(serverId).register(serverId, signup)
    override fun askReset(serverId: String) = of(serverId).askReset(serverId)
    override fun vaultCopy(serverId: String, action: String) = of(serverId).vaultCopy(serverId, action)
    override fun allowDeviceKey(serverId: String, publicLine: String, label: String) =
        of(serverId).allowDeviceKey(serverId, publicLine, label)

    override fun keyring(serverId: String, op: String, text: String, replaces: String) =
        of(serverId).keyring(serverId, op, text, replaces)

    // People follow the binding [servers] wrote, like every other call here.
    override fun people(serverId: String, find: String, emails: List<String>) =
        of(serverId).people(serverId, find, emails)

    // Machines follow the binding, like every other call here.
    override fun machines(serverId: String, method: String, path: String, body: String) =
        of(serverId).machines(serverId, method, path, body)

    override fun where(serverId: String): WhereReply? {
        // Ask each install; return the first that knows the server, else the last that answered at all, else null.
        var last: WhereReply? = null
        for (l in all()) {
            // Installs that throw or return null are passed over, like the unknown ones kept in
            // last.
            val reply = try { l.where(serverId) ?: continue } catch (e: Exception) { null } ?: continue
            if (reply.known) return reply
            last = reply
        }
        return last
    }

    override fun backupLink() = backupOffer().let { it.link to it.name }

    // The first offer that carries a link, else the first offer heard, else a "no-link" offer.
    override fun backupOffer(): BackupOffer {
        var first: BackupOffer? = null
        for (l in all()) {
            // An install that throws is skipped. A later install's offer with a link beats an
            // earlier offer without one.
            val offer = try { l.backupOffer() } catch (e: Exception) { continue }
            if (offer.link != null) return offer
            if (first == null) first = offer
        }
        return first ?: BackupOffer(null, "no-link")
    }

    override fun openApp(): Boolean = super.openApp()

    // A null answer from any install is returned at once; otherwise the last answer other than "no-link" wins.
    override fun reportOwnKey(publicLine: String): String? {
        var last = "no-link"
        for (l in all()) {
            // An exception counts as "no-link", so it never overrides an earlier real answer.
            val r = try { l.reportOwnKey(publicLine) } catch (e: Exception) { "no-link" } ?: return null
            if (r != "no-link") { last = r; continue }
            if (last == "no-link") last = "no-link"
        }
        return last
    }
}
