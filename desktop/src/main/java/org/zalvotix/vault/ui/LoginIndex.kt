package org.zalvotix.vault.ui

import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

class LoginIndex(private val source: () -> List<List<VaultItem>>) {
    private class Snap(val refs: List<List<VaultItem>>, val logins: List<VaultItem>)

    @Volatile private var snap: Snap = Snap(emptyList(), emptyList())

    fun logins(): List<VaultItem> {
        // If the source fails, answer with the last known logins.
        val refs = try { source() } catch (_: Exception) { return snap.logins }
        val s = snap
        // Reuse the cached logins while the source hands back the very same lists.
        if (refs.size == s.refs.size && refs.indices.all { refs[it] === s.refs[it] }) return s.logins
        /**
         * Keeps only LOGIN items, in the source's order.
         */
        val flat = refs.flatten().filter { it.kind == Kind.LOGIN }
        return Snap(refs, flat).also { snap = it }.logins
    }
}
