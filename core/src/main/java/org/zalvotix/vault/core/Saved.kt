package org.zalvotix.vault.core

/**
 * What became of a save.
 *
 * [Done] — saved. [Waiting] — not saved yet. [ServerWon] — the name stayed with the file that
 * had it first, and [ServerWon.keptAs] is the name ours was kept under, if any. [ReadOnly] —
 * the place could not be written to.
 */
sealed class Saved {
    /**
     * Done and Waiting both carry the item; only Done means it was saved.
     */
    class Done(val item: VaultItem) : Saved()
    class Waiting(val item: VaultItem) : Saved()
    class ServerWon(val name: String, val keptAs: String? = null) : Saved()
    class ReadOnly(val name: String) : Saved()
}
