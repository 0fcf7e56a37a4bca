/*
 * Answers browser requests from the vault model. State getters read model fields directly, logins
 * come from a LoginIndex over every server's items, and check turns the SaveRules plan into a
 * short word. Writes run through m.callWithin with a 3000 limit: null becomes Busy, a failed
 * result becomes Locked and a success becomes Done with its message.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.VaultItem

/**
 * Browser port backed by the vault model.
 */
class ModelBrowserPort(
    private val m: VaultModel,
) : BrowserPort {
    private val index = LoginIndex { m.servers.map { it.items } }

    /**
     * A vault counts as present while locked if a connector exists; unlocked needs the keyring.
     */
    override val hasVault: Boolean get() = m.keyring != null || m.hasConnector()
    override val unlocked: Boolean get() = m.keyring != null
    override val loading: Boolean get() = m.servers.any { it.loading }
    /**
     * Counts servers that have finished loading, opened or not; three servers with one still
     * loading give 2.
     */
    override val readyVaults: Int get() = m.servers.count { !it.loading }

    override val groups: List<Set<String>>
        get() = m.siteGroups()

    override fun addSite(loginId: String, site: String): BrowserSave =
        // A null from callWithin means the model did not answer in time.
        m.callWithin(3_000) { m.addSiteToLogin(loginId, site) }
            ?.let { result ->
                result.getOrNull()?.let { msg -> BrowserSave.Done(msg) } ?: BrowserSave.Locked
            }
            ?: BrowserSave.Busy

    override fun tick() {
        m.checkAutoLock()
    }

    /**
     * While the keyring is null no logins are handed out, whatever the index holds.
     */
    override fun logins(): List<VaultItem> =
        if (m.keyring == null) emptyList() else index.logins()

    override fun check(l: NewLogin): String {
        // A server is offered as a save target only when its access is Opened and it is not
        // loading.
        val plan = SaveRules.plan(
            m.servers.map { server ->
                SaveTarget(
                    server.conn.id,
                    m.fullName(server),
                    server.access is Access.Opened && !server.loading,
                    server.items,
                )
            },
            l,
        )
        return when (plan) {
            is SaveRules.Plan.Add -> "new"
            is SaveRules.Plan.Update -> "changed"
            is SaveRules.Plan.Same -> "same"
            else -> "none"
        }
    }

    override fun save(l: NewLogin): BrowserSave =
        m.callWithin(3_000) { m.saveNewLogin(l) }?.let { result ->
            result.getOrNull()?.let { msg -> BrowserSave.Done(msg) } ?: BrowserSave.Locked
        } ?: BrowserSave.Busy

    override fun wantsUnlock() {
        m.unlockReason = "The browser is asking to continue"
        m.platform.bringForward(
            if (m.hasConnector()) NudgeText.locked() else NudgeText.noVault()
        )
    }

    override fun audit(line: String) {
        // The append is handed to m.later rather than made during the caller's call.
        m.later { m.activity += line }
    }
}
