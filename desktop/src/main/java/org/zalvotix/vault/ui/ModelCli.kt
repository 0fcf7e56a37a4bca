/*
 * Adapts VaultModel to the CliPort interface and builds an AgentAccess over the same model. Reads
 * and writes go through m.call, while audit lines are queued with m.later onto the model's
 * activity log. Lock state is read straight from keyring, so unlocked follows the model's keyring
 * at each read. agent() reuses this model, its cliGrants and this class's audit.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/** The model seen through the CliPort seam. */
class ModelCli(private val m: VaultModel) : CliPort {
    override fun tick() { m.checkAutoLock() }
    override val hasVault: Boolean get() = m.hasConnector()
    override val unlocked: Boolean get() = m.keyring != null

    override fun target(vault: String?): String? = m.call { m.cliTarget(vault)?.name }
    override fun openVaults(): List<String> = m.call { m.cliOpenNames() }
    override fun nameInUse(name: String): Boolean = m.call {
        // Only items on opened servers with an empty orgId count, and names compare trimmed and
        // case-insensitively, so " Mail " matches "mail".
        m.servers.filter { it.access is Access.Opened }
            .any { v -> v.items.any { it.orgId.isEmpty() && it.name.trim().equals(name.trim(), true) } }
    }
    override fun ask(title: String, body: String) = m.askWithTen(title, body)

    override fun store(item: VaultItem, vault: String?, folder: String?) = m.call { m.cliStore(item, vault, folder) }

    /**
     * Unlike the other members, audit goes through m.later, not m.call.
     */
    override fun audit(line: String) = m.later { m.activity.add(line) }

    override fun kindItem(vault: String?, kind: CliKind) = m.call { m.cliKindItem(vault, kind) }
    override fun namedItem(vault: String?, folder: String?, name: String, type: Kind) = m.call { m.cliNamedItem(vault, folder, name, type) }
    override fun replace(old: VaultItem, item: VaultItem, vault: String?) = m.call { m.cliReplace(old, item, vault) }
    override fun storeKind(kind: CliKind, item: VaultItem, vault: String?) = m.call { m.cliStoreKind(kind, item, vault) }
    override fun appId(vault: String?) = m.call { m.cliTarget(vault)?.let { m.appIdOf(it) } }
    override fun folderName(vault: String?, folderId: String): String? {
        // An empty folderId returns null before the model is consulted.
        if (folderId.isEmpty()) return null
        return m.call { m.cliTarget(vault)?.vault?.folders()?.get(folderId) }
    }

    /** Agent access over this port. The item list is read through [VaultModel.call] and is null while
     *  locked or when reading fails; questions are denied while locked. */
    fun agent(): AgentAccess = AgentAccess(
        {
            if (m.keyring == null) null
            else try {
                // Any Throwable while reading becomes null, the same answer as locked.
                m.call { m.servers.filter { it.access is Access.Opened }.flatMap { it.items } }
            } catch (_: Throwable) { null }
        },
        // DENY while locked.
        { t: String, b: String -> if (m.keyring == null) CliAnswer.DENY else m.askWithTen(t, b) },
        m.cliGrants,
        ::audit,
    )
}
