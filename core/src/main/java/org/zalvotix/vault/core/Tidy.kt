package org.zalvotix.vault.core

import java.io.IOException

/**
 * Tidy: brings the vault's own items into the system naming.
 *
 * Two rounds. Round 2 moves the names into the system: each item gets
 * the name its naming rules give it, with a suffix where needed.
 * lv-tidy sits in every item's own metadata, so nobody gets moved
 * twice.
 *
 * plan() decides, run() writes: one entry at a time through a single
 * save, ordered by kind, and a failure just stops the run.
 */
object Tidy {
    /** Tidy level the current rules bring items to; items below it still get tidied. */
    const val ROUND = 2

    /** Items still to tidy: own (no organization), server items, below ROUND, not local. */
    fun pending(items: List<VaultItem>): List<VaultItem> =
        items.filter {
            it.orgId.isEmpty() && it.kind.isServerItem &&
                it.tidyLevel < ROUND && !it.isLocal
        }

    /** One item's planned change. */
    class Change(val item: VaultItem, val name: String, val retired: Boolean, val rename: Boolean)

    private class Info(val item: VaultItem, val n: Naming, val ref: String, val desired: String)

    // True when the name is still the one round 1 gave it: the base name,
    // optionally followed by a number.
    private fun round1(name: String, base: String): Boolean =
        name.equals(base, ignoreCase = true) ||
            Regex("^${Regex.escape(base)} \\d+$", RegexOption.IGNORE_CASE).matches(name)

    /**
     * Builds the round-2 plan: which items rename where, which save as
     * a copy of a primary record, and which stand aside as superseded.
     */
    fun plan(items: List<VaultItem>, ctx: TidyContext = TidyContext.NONE): List<Change> {
        /**
         * Already-tidied items stay in, so their names count as taken and an item already at a
         * desired name can be primary.
         */
        val mine = items.filter { it.orgId.isEmpty() && it.kind.isServerItem && !it.isLocal }
        val infos = mine.mapNotNull { i ->
            val n = SystemNames.naming(i.kind, i.ref.ifEmpty { i.name }, i.account) ?: return@mapNotNull null
            val ref = i.ref.ifEmpty { n.ref }
            Info(i, n, ref, n.name + SystemNames.suffix(i.kind, ref, ctx))
        }
        val out = mutableListOf<Change>()
        // A round-1 item whose name no longer looks like what round 1 gave
        // it was renamed by hand and keeps its name; the rest get the
        // system name.
        val renaming = mutableListOf<Info>()
        for (x in infos.filter { it.item.tidyLevel < ROUND }) {
            // Only round-1 items can keep a hand-given name; with base "Mail", "mail 3" still
            // counts as round 1 but "Mail work" does not.
            if (x.item.tidyLevel == 1 && !round1(x.item.name, x.n.name)) {
                out += Change(x.item, x.item.name, x.item.retired, false)
            } else {
                renaming += x
            }
        }
        val ids = renaming.map { it.item.id }.toSet()
        /**
         * Items being renamed are left out, so an item may get its current name back; names of
         * already-tidied and hand-renamed items stay taken.
         */
        val taken = mine.filter { it.id !in ids }.map { it.name.lowercase() }.toMutableSet()
        for (g in renaming.groupBy { it.desired.lowercase() }.values) {
            // Items not being renamed that already carry the desired name.
            val fixed = infos.filter { it.item.id !in ids && it.item.name.equals(g.first().desired, true) }
            val pool = g + fixed
            // Primary: the shared entry, otherwise an item already at that
            // name, else the newest.
            val primary = pool.firstOrNull { it.ref == "ovh:shared" }
                ?: fixed.firstOrNull()
                ?: pool.first { it.item === pool.map { x -> x.item }.newest() }
            // The primary goes first so it claims the plain desired name before copies and older
            // items are tagged.
            val collection = (listOf(primary).filter { it in g }) +
                g.filter { it !== primary }.sortedByDescending { it.item.revision }
            for (x in collection) {
                val logical = SystemNames.serverIdOf(x.item.kind, x.ref) == null &&
                    x.item.kind != Kind.SERVER_KEY && x.item.kind != Kind.SPARE_KEY
                val (name, retired) = when {
                    x === primary -> SystemNames.unique(x.desired, taken) to x.item.retired
                    // Same secret as the primary: saved as a copy.
                    x.item.secret == primary.item.secret -> SystemNames.tagged(x.desired, "copy", taken) to x.item.retired
                    // Superseded logical items are marked older and retired.
                    logical -> SystemNames.tagged(x.desired, "older", taken) to true
                    else -> SystemNames.unique(x.desired, taken) to x.item.retired
                }
                // Recorded at once so later items in this group and in later groups never get the
                // same name, compared without case.
                taken += name.lowercase()
                out += Change(x.item, name, retired, true)
            }
        }
        return out
    }

    class Result(val tidied: Int, val stopped: Boolean)

    /**
     * Runs the plan: per item one save, lv-tidy=2 in the same new
     * metadata. Closed, offline, or opened via a copy: nothing touched.
     */
    fun run(vault: ServerVault, ctx: TidyContext = TidyContext.NONE): Result {
        if (!vault.isOpen || vault.offline || vault.viaCopy != null) return Result(0, false)
        val changes = plan(vault.items(), ctx)
        if (changes.isEmpty()) return Result(0, false)
        var done = 0
        /**
         * Saves go in kind order, not plan order; a stop leaves later kinds untouched.
         */
        for (c in changes.sortedBy { it.item.kind.ordinal }) {
            val item = c.item
            val n = SystemNames.naming(item.kind, item.ref.ifEmpty { item.name }, item.account) ?: continue
            val folderId = if (c.rename) {
                // A missing group folder stops the whole run; earlier saves stay.
                vault.folderId(n.group.title) ?: return Result(done, true)
            } else {
                item.folderId
            }
            // Keys on the right replace the same keys from item.sys. lv-was is set only once, so
            // the first user name is kept.
            val sys = item.sys +
                mapOf("lv-ref" to item.ref.ifEmpty { n.ref }, "lv-group" to n.group.code, "lv-tidy" to "2") +
                // The name the user gave, kept in the item's metadata.
                (if (item.ref.isEmpty() && item.name != c.name && item.was.isEmpty())
                    mapOf("lv-was" to item.name) else emptyMap()) +
                (if (c.retired) mapOf("lv-status" to "retired") else emptyMap())
            val saved = try {
                vault.save(item.copy(name = c.name, folderId = folderId, sys = sys))
            } catch (e: IOException) {
                return Result(done, true)
            } catch (e: ServerRefused) {
                return Result(done, true)
            }
            when (saved) {
                is Saved.Done -> if (c.rename) done++
                // A waiting save counts, but stops the run.
                is Saved.Waiting -> {
                    if (c.rename) done++
                    return Result(done, true)
                }
                else -> return Result(done, true)
            }
        }
        return Result(done, false)
    }
}
