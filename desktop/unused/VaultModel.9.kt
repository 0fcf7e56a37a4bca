package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.ExecutorService
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.ListedVault
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.Readiness
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.SystemNames

class VaultModel(
    private val inline: Boolean,
    private val link: ZalvoTixLink?,
    private val worker: ExecutorService,
    private val connectorStore: FileConnectorStore,
    private val servers: SnapshotStateList<ServerView>,
    private val loginBook: LoginBook,
) {
    private var mainPw: String? = null
    private val linkServers = mutableStateListOf<VaultLinkServer>()   // the app's server list
    private val activity = mutableStateListOf<String>()         // what ZalvoTix has done, newest last
    private val accessOf = HashMap<String, ServerAccess>()      // conn.id -> how ZalvoTix uses that server
    private val hiddenSids = HashSet<String>()                  // server ids of servers forgotten here
    var openType: ItemType? by mutableStateOf(null)
    var openFolder: String? by mutableStateOf(null)
    var searchOpen: Boolean by mutableStateOf(false)
    var searchQuery: String by mutableStateOf("")

    // Stores a secret for a server that has no vault, under its app id and kind.
    fun keepNoVault(appId: String, kind: String, label: String, value: String) {
        loginBook.noVaultKeys[noVaultSlot(appId, kind)] = label to value
        // Persisted only while the main password is known; otherwise the change stays in memory.
        mainPw?.let { loginBook.save(it) }
        activity.add(when (kind) {
            "key" -> "Kept a login key for a server with no vault"
            "disk" -> "Kept a disk password for a server with no vault"
            else -> "Kept a root password for a server with no vault"
        })
    }

    // A key waiting here goes into the next vault that opens.
    fun setDeviceCompany(account: String, label: String, value: String) {
        loginBook.forNewServer[account] = label to value
        mainPw?.let { loginBook.save(it) }
    }

    // Moves every waiting key into the given vault.
    private fun moveWaitingKeys(v: ServerView) {
        if (loginBook.forNewServer.isEmpty()) return
        // Iterates a copy so entries can be removed inside the loop, and each key is removed only
        // after its save, so a save that throws leaves the rest still waiting.
        for ((account, lv) in loginBook.forNewServer.toList()) {
            v.vault.save(SystemNames.fresh(v.vault, Kind.COMPANY_KEY, lv.first, account, lv.second, tidyContext(v)))
            loginBook.forNewServer.remove(account)
        }
        mainPw?.let { loginBook.save(it) }
        v.items = v.vault.items()
    }

    // Stops showing a server; its server id is kept so it stays hidden.
    fun forget(id: String) {
        val k = keyring
        // The server id is read before unplacing, so it can still be added to hiddenSids.
        val sid = k?.server(id)?.sid
        k?.unplace(id)
        servers.removeAll { it.conn.id == id }
        accessOf.remove(id)
        sid?.let { hiddenSids.add(it) }
        loginBook.servers.remove(id)
        activity.add("Stopped showing a server the ZalvoTix app removed; its vault password is still in your Keyring")
    }

    fun hasConnector(): Boolean = connectorStore.read() != null || keyring != null

    fun itemsOf(id: String) = serverView(id)

    fun io(work: () -> Unit) {
        if (inline) { work(); return }
        busy = true
        // busy is cleared in finally, so a failing job still ends the busy state. Inline work runs
        // on the caller's thread and never touches busy.
        worker.execute { try { work() } finally { busy = false } }
    }

    // one place for "going to another screen": move there and forget any notice
    fun go(s: Screen) { screen = s; notice = null }

    fun serverView(id: String) = servers.firstOrNull { it.conn.id == id }

    // One id per server; the caller needn't pick the right kind.
    fun viewNow(id: String) = if (id.isBlank()) null else servers.toList().firstOrNull {
        it.conn.id == id || it.conn.linkId == id || it.linkId == id || keyring?.server(it.conn.id)?.sid == id
    }

    // Finds a server by its own id, its link id or server id, or else by ZalvoTix's id,
    // matched by address or name.
    fun serverFor(id: String): ServerView? {
        // A blank id could match servers whose link ids are blank, so it never matches.
        if (id.isBlank()) return null
        serverView(id)?.let { return it }
        servers.firstOrNull { it.conn.linkId == id || it.linkId == id ||
            keyring?.server(it.conn.id)?.sid == id }?.let { return it }
        val l = link ?: return null
        // A failing call or a null list counts as no match.
        val found = try { l.servers() } catch (e: Exception) { null } ?.find { it.id == id } ?: return null
        val a = vaultAddress(found)   // servers are keyed by conn.id in this app, so find by address, not id
        // With no address, only the name can match.
        val v = servers.find { sv -> (a != null && sv.conn.addresses.any { it == a }) || sv.conn.name == found.name } ?: return null
        rememberLink(v, id)
        return v
    }

    private fun rememberLink(v: ServerView, id: String?) {
        if (id == null) return
        v.linkId = id
        val k = keyring ?: return
        val now = k.server(v.conn.id) ?: return
        // Writes to the Keyring only when the link id actually changes.
        if (now.linkId != id) k.put(now.copy(linkId = id))
    }

    fun keepNoVaultKey(appId: String, label: String, value: String) = keepNoVault(appId, "key", label, value)
    fun closeSettings() { go(if (keyring == null && hasConnectorFile) Screen.Locked else Screen.Home) }

    fun showLockPage() { if (keyring == null && screen == Screen.Settings) closeSettings() }

    fun moveServer(id: String, by: Int) {
        // A negative by moves the server up. For example, index 2 with by = -1 gives j = 1, and
        // removing then inserting at 1 swaps it with the one above. A target outside the list does
        // nothing.
        val i = servers.indexOfFirst { it.conn.id == id }; val j = i + by
        if (i < 0 || j !in servers.indices) return
        servers.add(j, servers.removeAt(i)); saveOrder()
    }
    /**
     * Saved as conn ids joined by commas, in display order.
     */
    private fun saveOrder() = putSetting("order", servers.joinToString(",") { it.conn.id })
    fun settled(v: ServerView) = !v.loading && (v.access is Access.Opened || v.access is Access.Fixed) && !v.offline && v.viaCopy == null
    // Whether any owned vault listed by ZalvoTix is still pending.
    fun listedPending(): List<String> {
        val k = keyring ?: return emptyList()
        val rows = buildList {
            val now = servers.toList()
            linkServers.toList().forEach { ls ->
                val sid = ls.serverId?.takeIf { it.isNotBlank() } ?: return@forEach
                if (!ls.owned) return@forEach
                val es = entriesOf(k, ls)
                if (es.isEmpty()) {   // owned, but nothing recorded against it here yet
                    // Counts only if it has an address or a kept Keyring password. All its flags
                    // are false.
                    if (vaultAddress(ls) != null || ls.keyringKept) add(ListedVault(sid, false, false, false))
                } else es.forEach { e ->
                    val v = now.find { it.conn.id == e.id }
                    add(ListedVault(sid, true, v != null, v != null && settled(v)))
                }
            }
        }
        return Readiness.pending(rows)
    }
    // Every placed server in the Keyring is shown and none is still loading.
    fun vaultsReady(): Boolean {
        val k = keyring ?: return false
        val now = servers.toList()
        // Fewer shown servers than placed Keyring servers means not ready, even if none is
        // loading.
        return if (now.size < k.servers.count { !it.unplaced }) false
        else now.none { it.loading }
    }
    // Only an actual server list from ZalvoTix counts as an answer.
    fun linkAnswers(): Boolean {
        val l = link ?: return true   // no ZalvoTix link → the Keyring is the whole truth
        // A null list or a failing call both count as no answer.
        return try { l.servers() != null } catch (e: Exception) { false }
    }
}
