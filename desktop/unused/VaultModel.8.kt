package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.SystemNames
import org.zalvotix.vault.core.VaultItem
import org.zalvotix.vault.core.newest

class VaultModel(
    private val inline: Boolean = false,
) {
    /**
     * One thread runs all work in order, so a task left running after callWithin times out delays
     * every task queued after it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /** The server views. */
    val servers: SnapshotStateList<ServerView> = mutableStateListOf()

    /** Saved logins, including keys kept while a vault is unreachable. */
    private val loginBook = LoginBook()
    private var mainPw: String? = null

    /** The newest own item holding [kind]'s role inside [v]. */
    fun kindItemIn(v: ServerView, kind: CliKind): VaultItem? {
        val own = v.items.filter { it.orgId.isEmpty() }
        return when (kind) {
            CliKind.SIGNIN ->
                own.filter { it.kind == Kind.SERVER_KEY && !SystemNames.isSpare(it.ref.ifEmpty { it.name }) }
                    .let { keys -> appIdOf(v)?.let { id ->
                        newest(keys.filter { it.ref == id }) ?: newest(
                            keys.filter { it.name == id || it.was == id },
                        )
                    } ?: keys.singleOrNull() }
            CliKind.SPARE -> newest(own.filter {
                (it.kind == Kind.SERVER_KEY && SystemNames.isSpare(it.ref.ifEmpty { it.name })) ||
                    it.kind == Kind.SPARE_KEY
            })
            CliKind.ROOT -> newest(own.filter { it.kind == Kind.ROOT })
            // A disk item whose ref is still "disk:pending" is not treated as the disk item.
            CliKind.DISK -> newest(own.filter { it.kind == Kind.DISK && it.ref != "disk:pending" })
        }
    }

    /** [kind]'s item in the vault the command line targets. */
    fun cliKindItem(vault: String?, kind: CliKind): VaultItem? =
        kindItemIn(cliTarget(vault) ?: return null, kind)

    /** Find one own item by name and kind, optionally inside [folder]. */
    fun cliNamedItem(vault: String?, folder: String?, name: String, type: Kind): VaultItem? {
        val v = cliTarget(vault) ?: return null
        // A blank folder matches items in any folder, but a named folder that doesn't exist gives
        // null.
        val fid = if (folder.isNullOrBlank()) null else v.vault.folderId(folder, false) ?: return null
        return newest(
            v.items.filter {
                it.orgId.isEmpty() && it.kind == type &&
                    it.name.trim().equals(name.trim(), ignoreCase = true) &&
                    (fid == null || it.folderId == fid)
            },
        )
    }

    /** Replace one existing local item with a same-type `set` value. */
    fun cliReplace(old: VaultItem, item: VaultItem, vault: String?): CliStored? {
        if (getKeyring() == null) return null
        val v = cliTarget(vault) ?: return null
        if (v.items.none { it.id == old.id }) return null
        // Keeping the old id, revision, folder and item key makes the save overwrite the existing
        // item instead of adding one.
        val r = saveNow(
            v,
            item.copy(
                id = old.id,
                revision = old.revision,
                folderId = old.folderId,
                itemKey = old.itemKey,
            ),
        )
        // Waiting still counts as stored, and the result reports it as pending.
        if (r !is Saved.Done && r !is Saved.Waiting) return null
        return CliStored(v.name, r is Saved.Waiting,
            v.vault.folders()[old.folderId])
    }

    /** Store a new item in [kind]'s role. */
    fun cliStoreKind(kind: CliKind, item: VaultItem, vault: String?): CliStored? {
        if (getKeyring() == null) return null
        val v = cliTarget(vault) ?: return null
        val label = when (kind) {
            CliKind.SIGNIN -> appIdOf(v) ?: return null
            // Spare labels add the last 8 fingerprint characters, e.g. app id "a1" and a
            // fingerprint ending "9f3c0b7e" give "a1:9f3c0b7e". Without a fingerprint nothing is
            // stored.
            CliKind.SPARE -> "${appIdOf(v) ?: return null}:${
                Changed.fingerprint(item)?.takeLast(8) ?: return null }"
            else -> kind.title
        }
        val made = SystemNames.fresh(v.vault, kind.kind, label, "", item.secret, tidyContext(v))
        val r = saveNow(
            v,
            made.copy(username = item.username,
                sys = made.sys + item.sys),
        )
        if (r !is Saved.Done && r !is Saved.Waiting) return null
        return CliStored(v.name, r is Saved.Waiting,
            made.folderId.takeIf { it.isNotEmpty() }?.let { v.vault.folders()[it] })
    }

    /**
     * A short SHA-256 digest over every server item's id, revision and
     * `lv-at` mark, across all servers. It changes when any of them does.
     */
    fun serverItemsRev(): String {
        val md = MessageDigest.getInstance("SHA-256")
        val companies = servers.toList()
        for (v in companies) {
            val items = v.items.toList().filter { it.kind.isServerItem() }
            // Sorting by id makes the digest independent of list order.
            for (i in items.sortedBy { it.id }) {
                md.update("${v.conn.id}/${i.id}/${i.revision}/${i.sys["lv-at"] ?: ""}\n".toByteArray())
            }
        }
        // Nine bytes give an 18-character hex string.
        return md.digest().take(9).joinToString("") { "%02x".format(it) }
    }

    /** Run [work] on the worker and wait up to two minutes for its result. */
    fun <T> call(work: () -> T): T =
        if (inline) work() else worker.submit(Callable { work() }).get(120, TimeUnit.SECONDS)

    /** Run on the worker, but stop waiting after [ms]; null if it is still running. */
    fun <T> callWithin(ms: Long, work: () -> T): Result<T>? {
        if (inline) return runCatching(work)
        val f = worker.submit(Callable { work() })
        return try {
            Result.success(f.get(ms, TimeUnit.MILLISECONDS))
        } catch (e: TimeoutException) {
            null // still running on the worker; its result is dropped
        } catch (e: ExecutionException) {
            // The work's own exception is returned, not the executor's wrapper.
            Result.failure(e.cause ?: e)
        }
    }

    /** Run [work] on the worker without waiting; its exceptions are dropped. */
    fun later(work: () -> Unit) {
        // In inline mode the work runs on the caller's thread and its exceptions reach the caller.
        if (inline) work() else worker.execute {
            try {
                work()
            } catch (e: Exception) {
            }
        }
    }

    fun deviceCompany(account: String): String? = loginBook.forNewServer[account]?.second

/** Room each kind gets in the loginBook, so they don't share one entry. */
        private fun noVaultSlot(appId: String, kind: String) =
            if (kind == "key") appId else "$appId#$kind"

        /** The key stored for [appId] from a no-vault sign-in. */
        fun noVaultKey(appId: String): String? = loginBook.noVaultKeys[appId]?.second

        /** The secret of [kind] stored for [appId] without a vault. */
        fun noVaultSecret(appId: String, kind: String): String? =
            loginBook.noVaultKeys[noVaultSlot(appId, kind)]?.second

        /** Every kind stored for [appId]; the one stored under [appId] itself is `key`. */
        fun noVaultKinds(appId: String): List<String> =
            loginBook.noVaultKeys.keys.mapNotNull {
                // The bare app id is the "key" slot, and "appId#kind" holds every other kind.
                if (it == appId) "key" else if (it.startsWith("$appId#")) it.substringAfter('#') else null
            }

        /**
         * Move every secret stored for [appId] without a vault into [v]'s
         * vault, then save the loginBook and reload [v]'s items.
         */
    private fun moveNoVaultKeys(v: ServerView, appId: String?) {
            appId ?: return
            for (kind in noVaultKinds(appId)) {
                val slot = noVaultSlot(appId, kind)
                val (label, key) = loginBook.noVaultKeys[slot] ?: continue
                // Any kind other than disk or root is saved as a server key.
                val sysKind = when (kind) {
                    "disk" -> Kind.DISK
                    "root" -> Kind.ROOT
                    else -> Kind.SERVER_KEY
                }
                v.vault.save(SystemNames.fresh(v.vault, sysKind, label, "", key, tidyContext(v)))
                // Each slot is removed only after its save returns, so a failed save leaves that
                // slot and the later ones in place.
                loginBook.noVaultKeys.remove(slot)
            }
            // Without a main password the removals stay in memory and are not written.
            mainPw?.let { loginBook.save(it) }
            v.items = v.vault.items()
        }

}
