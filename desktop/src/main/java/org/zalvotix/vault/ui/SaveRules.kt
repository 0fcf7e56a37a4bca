package org.zalvotix.vault.ui

import org.zalvotix.admin.web.WebMatch
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.Totp
import org.zalvotix.vault.core.VaultItem
import org.zalvotix.vault.core.newest

/** deciding where a new password belongs, before anything is written. */
object SaveRules {
    /**
     * passed as the totp to signIn, this blanks the stored key instead of setting one.
     */
    const val TOTP_CLEAR = "clear"

    /** the site to remember: the webpage when the browser owns the typing,
     *  otherwise the app it was typed into. null when neither is known. */
    fun siteFor(packageName: String, webDomain: String?, webScheme: String?): String? {
        // never chase after the vault's own screens
        if (packageName.startsWith("org.zalvotix.vault")) return null
        if (!webDomain.isNullOrBlank()) {
            // only https pages, and only the page's host
            if (webScheme != null && !webScheme.equals("https", true)) return null
            // the domain arrives without a scheme, so one is added for hostOf to parse, and only
            // the host is kept.
            return WebMatch.hostOf("https://" + webDomain.trim())
                ?.let { "https://$it" }
        }
        // a blank package with no web domain gives null.
        return packageName.takeIf { it.isNotBlank() }?.let { "androidapp://$it" }
    }

    /** a plain name for the item, shown until the user writes their own.
     *  a site address drops its www. */
    fun nameFor(site: String): String {
        if (site.startsWith("androidapp://")) {
            // a package reads as its last piece with a capital
            val tail = site.removePrefix("androidapp://").substringAfterLast('.')
            return tail.replaceFirstChar { it.uppercase() }
        }
        return WebMatch.hostOf(site)?.removePrefix("www.") ?: site
    }

    sealed interface Plan {
        /** a new item for the target vault */
        class Add(val target: String, val item: VaultItem) : Plan
        /** replace an existing item with this changed copy */
        class Update(val target: String, val item: VaultItem) : Plan
        /** the same login is already there, nothing to ask about */
        class Same(val target: String, val name: String) : Plan
        /** nothing to save, with the reason a toast can say */
        class None(val why: String) : Plan
    }

    private fun sameSite(item: VaultItem, site: String): Boolean =
        if (site.startsWith("androidapp://")) {
            // an app address must match a stored site exactly, ignoring case and a trailing slash
            // on the stored entry.
            item.sites.any { it.trim().lowercase().removeSuffix("/") == site.lowercase() }
        } else {
            WebMatch.matchesAny(site, item.sites)
        }

    /** a blank password or no writable vault saves nothing and explains why.
     *  an item for the same site and username is updated in place rather
     *  than duplicated; a different username on the same site is a second
     *  item beside it. personal items only. */
    fun plan(targets: List<SaveTarget>, login: NewLogin): Plan {
        if (login.password.isEmpty()) return Plan.None("No password was typed.")
        val writable = targets.filter { it.writable }
        if (writable.isEmpty()) return Plan.None("No vault is open to save into.")
        for (v in writable) {
            // vaults are searched in list order, and the first match in the first vault wins.
            val hit = v.items.firstOrNull {
                it.kind == Kind.LOGIN && it.orgId.isEmpty() &&
                    !it.isLocal && sameSite(it, login.site) &&
                    it.username.equals(login.username, ignoreCase = true)
            }
            if (hit != null) {
                // with a blank stored name, the offered name is shown.
                return if (hit.secret == login.password) Plan.Same(v.id, hit.name.ifBlank { login.name })
                else Plan.Update(v.id, hit.copy(secret = login.password))
            }
        }
        // with no match anywhere, the new item goes to the first writable vault with an empty id.
        val home = writable.first()
        return Plan.Add(home.id, VaultItem(
            "",
            Kind.LOGIN,
            login.name,
            login.password,
            login.username,
            login.site,
        ))
    }

    /** saves a sign-in captured for [loginId]: the newest personal login that
     *  refers to it is updated, otherwise a new one goes to the first writable
     *  vault. [totp] replaces the stored key, [TOTP_CLEAR] blanks it, null
     *  keeps it. */
    fun signIn(
        targets: List<SaveTarget>,
        loginId: String,
        name: String,
        username: String,
        site: String,
        password: String,
        totp: String? = null,
    ): Plan {
        // a sign-in needs an id, a password, a username and a site with a parsable host.
        if (loginId.isBlank() || password.isEmpty() || username.isBlank() ||
            WebMatch.hostOf(site) == null
        ) return Plan.None("Nothing valid to save.")
        // an unreadable key rejects the whole save rather than being dropped.
        if (totp != null && totp != TOTP_CLEAR && Totp.parse(totp) == null)
            return Plan.None("Nothing valid to save.")
        val writable = targets.filter { it.writable }
        if (writable.isEmpty()) return Plan.None("No vault is open to save into.")
        val text = name.trim().ifBlank { nameFor(site) }

        fun keyFor(old: String): String = when (totp) {
            null -> old
            TOTP_CLEAR -> ""
            else -> totp
        }

        for (v in writable) {
            // when this vault holds no login for the id, the next vault is tried.
            val hit = v.items.filter {
                it.kind == Kind.LOGIN && it.orgId.isEmpty() &&
                    !it.isLocal && it.ref == loginId
            }.newest() ?: continue
            val moved = hit.copy(
                name = text,
                secret = password,
                username = username,
                uri = site,
                totp = keyFor(hit.totp),
            )
            // when nothing differs from the stored login, there is nothing to ask about.
            return if (moved.sameContent(hit)) Plan.Same(v.id, hit.name)
            else Plan.Update(v.id, moved)
        }
        val home = writable.first()
        return Plan.Add(home.id, VaultItem(
            "",
            Kind.LOGIN,
            text,
            password,
            username,
            site,
            totp = keyFor(""),
            sys = mapOf("lv-ref" to loginId),
        ))
    }

    /** the message to show for a plan. */
    fun say(plan: Plan, vaultName: String?) = when (plan) {
        is Plan.Add -> "Saved to " + (vaultName ?: "ElbeRia")
        is Plan.Update -> "Password updated in " + (vaultName ?: "ElbeRia")
        is Plan.Same -> "Already saved in " + (vaultName ?: "ElbeRia")
        is Plan.None -> plan.why
    }
}
