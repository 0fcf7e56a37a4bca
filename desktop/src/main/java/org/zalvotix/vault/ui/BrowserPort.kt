package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem

/**
 * The seam between the extension handler and the app's vault session.
 * No method returns a secret.
 */
interface BrowserPort {
    val hasVault: Boolean
    val unlocked: Boolean
    /** True while an unlock is in progress and no vault is loaded yet. */
    val loading: Boolean get() = false
    fun tick()
    /** Every saved login, for credential lookup. */
    fun logins(): List<VaultItem>
    /** Duplicate check for a new site/username/password login. */
    fun check(l: NewLogin): String
    fun save(l: NewLogin): BrowserSave
    /** The extension asks the user to unlock in the app. */
    fun wantsUnlock()
    /** Record one bridge request line. Ignored by default. */
    fun audit(line: String) {}
    /** Site groups of the open vault. */
    val groups: List<Set<String>> get() = SiteGroups.DEFAULT
    /** Number of vaults that are ready to be queried. */
    val readyVaults: Int get() = 1
    /**
     * By default adding a site reports Locked, so ports without this support refuse it.
     */
    fun addSite(loginId: String, site: String): BrowserSave = BrowserSave.Locked
}
