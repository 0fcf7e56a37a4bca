package org.zalvotix.vault.core

/**
 * Keeps the keyring in step with what the carrier holds for each server.
 */
class KeyringKeeper(private val keyring: Keyring, private val carrier: KeptCarrier, main: String) {

    companion object {
        const val MAX_ROUNDS = 5
    }

    /** Whether the main password was rated strong. Placing and replacing are refused otherwise. */
    private val strong = Passwords.strength(main) == Passwords.Strength.STRONG

    val strongEnough get() = strong

    /** The sealed keyring to send, or null when it is in neither known format. */
    private fun sent(): String? {
        val token = keyring.sealedNow()
        return when {
            // Only the LVCONN2 and LVCONN3 forms are sent; any other sealed form gives null, which
            // callers report as NEWER_KIND.
            token.startsWith("LVCONN2 ") || token.startsWith("LVCONN3 ") -> token
            else -> null
        }
    }

    /** Whether a read copy matches this keyring. When only ids are kept, only a format 3 copy
     *  with the same ids counts as the same. */
    private fun same(remote: ConnectorData, format: Int): Boolean = when {
        // With only ids kept, a format 2 copy never counts as the same, so placing writes over it.
        keyring.idOnly -> format == 3 && remote.idView() == keyring.data.idView()
        else -> remote == keyring.data
    }

    /** Reads back what was just written. null when it matches; otherwise [before], if there was
     *  one, is put back and the reason is returned. */
    private fun proven(serverId: String, sent: String, before: String?,
                       newHash: String?): String? {
        val g = carrier.call(serverId, "get", "", "")
        // Success needs the read-back copy to be kept and equal to exactly the text that was sent.
        if (g.ok && g.kept && g.text == sent) return null
        // Put back the earlier copy against the hash of what was just written.
        if (before != null) carrier.call(serverId, "put", before, newHash.orEmpty())
        return "It could not be checked after it was kept there" +
            if (before != null) ", so what was there before was put back." else "."
    }

    /** Merges in what is kept there, then puts this keyring if it differs, trying again on a
     *  conflict up to [MAX_ROUNDS] times. */
    fun place(serverId: String): KeptOutcome {
        if (!strong) return KeptOutcome(Kept.TOO_WEAK)
        var a = carrier.call(serverId, "get", "", "")
        if (!a.ok) return KeptOutcome(Kept.FAILED, a.error)
        var learned = false
        // Each round either returns or, after a conflict, goes again with the conflict answer as
        // the fresh read; once all rounds conflict, the result is LATER.
        repeat(MAX_ROUNDS) {
            var replaces = ""
            var before: String? = null
            // Something is kept there: learn from it before writing over it.
            if (a.kept || a.conflict) {
                val remote = a.text
                    ?.takeIf { it.isNotBlank() }
                    ?: return KeptOutcome(Kept.FAILED, "It sent nothing to open.", learned)
                val hash = a.hash
                    ?.takeIf { it.isNotBlank() }
                    ?: return KeptOutcome(Kept.FAILED, "It sent nothing to check against.", learned)
                val opened = keyring.openForeign(remote)
                if (opened is ConnectorOpen.Failed) return KeptOutcome(Kept.DIFFERENT, null, learned)
                val given = opened as ConnectorOpen.Ok
                // A format 3 copy can't be taken into a keyring that keeps more than ids, so
                // nothing is written over it.
                if (given.format == 3 && !keyring.idOnly) return KeptOutcome(Kept.NEWER_KIND, null, learned)
                // Merging comes before the comparison, so learned is true even when nothing then
                // needs writing.
                if (keyring.mergeIn(given.data)) learned = true
                if (same(given.data, given.format)) return KeptOutcome(Kept.PLACED, null, learned)
                // The put only goes through if the kept copy still has this hash; otherwise it
                // comes back as a conflict.
                replaces = hash
                before = remote
            }
            // Sealed only after the merge, so the merged entries go out with it.
            val put = sent() ?: return KeptOutcome(Kept.NEWER_KIND, null, learned)
            val r = carrier.call(serverId, "put", put, replaces)
            if (!r.ok) return KeptOutcome(Kept.FAILED, r.error, learned)
            if (!r.conflict) {
                // Only a copy that was actually read is put back; a first placing has nothing to
                // restore.
                proven(serverId, put, before, r.hash)?.let { return KeptOutcome(Kept.FAILED, it, learned) }
                return KeptOutcome(Kept.PLACED, null, learned)
            }
            a = r
        }
        return KeptOutcome(Kept.LATER, null, learned)
    }

    /** Reads what is kept and merges it in, never writing. */
    fun pull(serverId: String): KeptOutcome {
        val a = carrier.call(serverId, "get", "", "")
        if (!a.ok) return KeptOutcome(Kept.FAILED, a.error)
        if (!a.kept) return KeptOutcome(Kept.FAILED, "Nothing is kept there.")
        val remote = a.text?.takeIf { it.isNotBlank() } ?: return KeptOutcome(Kept.FAILED, "Nothing is kept there.")
        val opened = keyring.openForeign(remote)
        if (opened is ConnectorOpen.Failed) return KeptOutcome(Kept.DIFFERENT)
        val given = opened as ConnectorOpen.Ok
        if (given.format == 3 && !keyring.idOnly) return KeptOutcome(Kept.NEWER_KIND)
        return KeptOutcome(Kept.PLACED, null, keyring.mergeIn(given.data))
    }

    /** Puts this keyring over what is kept, against the hash just read, without merging. */
    fun replace(serverId: String): KeptOutcome {
        if (!strong) return KeptOutcome(Kept.TOO_WEAK)
        val a = carrier.call(serverId, "get", "", "")
        if (!a.ok) return KeptOutcome(Kept.FAILED, a.error)
        val put = sent() ?: return KeptOutcome(Kept.NEWER_KIND)
        // Nothing is merged, so whatever only the kept copy holds is written over; with nothing
        // kept, the hash is empty.
        val r = carrier.call(serverId, "put", put, if (a.kept) a.hash.orEmpty() else "")
        if (!r.ok) return KeptOutcome(Kept.FAILED, r.error)
        // A conflict is not retried here; the user has to look again.
        return if (r.conflict) KeptOutcome(Kept.FAILED, "It changed just now. Look again.") else KeptOutcome(Kept.PLACED)
    }

    /** Puts back the LVCONN2 form of this keyring, unless what is kept holds servers this
     *  keyring does not have. */
    fun goBackOn(serverId: String): KeptOutcome {
        val a = carrier.call(serverId, "get", "", "")
        if (!a.ok) return KeptOutcome(Kept.FAILED, a.error)
        // Nothing was ever kept there, so there is nothing to put back.
        if (!a.kept) return KeptOutcome(Kept.PLACED)
        val remote = a.text.orEmpty()
        val given = keyring.openForeign(remote) as? ConnectorOpen.Ok ?: return KeptOutcome(Kept.DIFFERENT)
        // One unknown server id is enough to leave the kept copy untouched.
        if (given.data.servers.any { keyring.server(it.id) == null })
            return KeptOutcome(Kept.NEWER_KIND, "It holds vaults this device does not have, so it was left as it is.")
        // This only goes ahead when the current sealed form is LVCONN2.
        val putBack = sent()?.takeIf { it.startsWith("LVCONN2 ") } ?: return KeptOutcome(Kept.NEWER_KIND)
        val r = carrier.call(serverId, "put", putBack, a.hash.orEmpty())
        if (!r.ok) return KeptOutcome(Kept.FAILED, r.error)
        if (r.conflict) return KeptOutcome(Kept.FAILED, "It changed just now. Look again.")
        proven(serverId, putBack, a.text, r.hash)?.let { return KeptOutcome(Kept.FAILED, it) }
        return KeptOutcome(Kept.PLACED)
    }

    /** The previous copy kept there, or null when there is none. */
    fun previous(serverId: String): String? {
        val a = carrier.call(serverId, "prev", "", "")
        if (!a.ok || !a.kept) return null
        return a.text?.takeIf { it.isNotBlank() }
    }

    /** Deletes what is kept, but only when this keyring can open it. */
    fun remove(serverId: String): Pair<Removal, String?> {
        val a = carrier.call(serverId, "get", "", "")
        if (!a.ok) return Removal.FAILED to a.error
        if (!a.kept) return Removal.NOTHING_THERE to null
        val remote = a.text.orEmpty()
        // A copy this keyring can't open is never deleted.
        if (remote.isBlank() || keyring.openForeign(remote) !is ConnectorOpen.Ok)
            return Removal.NOT_THIS_ONE to null
        val r = carrier.call(serverId, "delete", "", "")
        return if (r.ok) Removal.REMOVED to null else Removal.FAILED to r.error
    }
}
