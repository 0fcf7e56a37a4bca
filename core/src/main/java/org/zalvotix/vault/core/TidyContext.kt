package org.zalvotix.vault.core

/**
 * The context a layout run needs that is not in the item itself: which item ids
 * belong to **your** vault (as opposed to an organization's), and how to turn a
 * folder id back into its name.
 *
 * @property ownIds ids of the items the user owns.
 * @property nameOf decrypted folder name per folder id, or null when the folder
 *   cannot be read.
 */
class TidyContext(val ownIds: Set<String>, val nameOf: (String) -> String?) {
    /**
     * NONE marks every item as not owned and every folder as unreadable, since nameOf always
     * returns null.
     */
    companion object {
        /** No ownership and no names known. */
        val NONE = TidyContext(emptySet()) { null }
    }
}
