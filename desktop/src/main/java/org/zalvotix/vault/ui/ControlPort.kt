package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultChange
import org.zalvotix.admin.vpn.VaultRecord
import org.zalvotix.admin.vpn.VaultServer
import org.zalvotix.vault.core.VaultItem

/**
 * The vault surface the control engine needs, kept behind an interface
 * so a fake can stand in for the real vault.
 */
interface ControlPort {
    /** Whether a vault exists here. */
    val hasVault: Boolean

    /** Groups of sites treated as one for logins. */
    val siteGroups: List<Set<String>> get() = SiteGroups.DEFAULT

    /** The vault library's version. */
    val version: String

    /** Does the vault carry credentials for [serverId]? */
    fun sure(serverId: String): Boolean = true

    /** Like [sure], for every server. */
    fun sureAll(): Boolean = true

    /** The stored secret of [kind] for [serverId], or null. */
    fun secret(serverId: String, kind: String): String?

    /** The login key for [serverId], or null. */
    fun loginKey(serverId: String): String?

    /** The key for [account], or null. */
    fun accountKey(account: String): String?

    /** Decide whether [task] may touch [subject] of [kind]. */
    fun gate(kind: String, subject: String, task: String): Gate

    fun tick()

    /** Request an unlock for [what]. */
    fun wantsUnlock(what: String)

    /** Try the first keyring with [password] and [code]. */
    fun firstKeyring(password: String, code: String): String? = "unknown"

    /** Ready to answer? */
    val ready: Boolean get() = true

    /** Whether the vault is unlocked. */
    val unlocked: Boolean

    /**
     * The default knows() scans this list for a matching id on every call. An empty list makes
     * every server unknown, and a costly implementation is paid for again on each lookup.
     */
    fun servers(): List<VaultServer>

    /** Write one server's records for [account]. */
    fun save(serverId: String, account: String, records: List<VaultRecord>): String?

    /** Save a login. */
    fun saveLogin(
        loginId: String,
        name: String,
        username: String,
        site: String,
        password: String,
    ): String? = null

    /** Save a login with a TOTP secret; without one, falls back to the
     *  plain form, and with one does nothing by default. */
    fun saveLogin(
        loginId: String,
        name: String,
        username: String,
        site: String,
        password: String,
        totp: String?,
    ): String? = if (totp == null) saveLogin(loginId, name, username, site, password) else null

    /** Which of [ids] are held. */
    fun held(ids: List<String>): List<String>

    /** Remove a server. */
    fun forget(serverId: String): Boolean

    /** Stored logins. */
    fun logins(): List<VaultItem> = emptyList()

    /** The vault's revision, or null when unknown. */
    val rev: String? get() = null

    /** Changes recorded for [serverId], or null. */
    fun changes(serverId: String): List<VaultChange>? = null

    /** "Now," in seconds. */
    fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    /** Is [serverId] among [servers]? */
    fun knows(serverId: String): Boolean = servers().any { it.id == serverId }

    /** Progress notes; silent by default. */
    fun audit(line: String) {}
}
