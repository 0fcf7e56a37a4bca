package org.zalvotix.vault.core

/**
 * folders matches items by index; by default every item lands in the import folder.
 */
class ImportResult(
    val items: List<VaultItem>,
    val skipped: List<String>,
    /**
     * Where each item is to land, relative to the import root.
     * Empty means the item goes straight in the import folder.
     */
    val folders: List<String> = items.map { "" },
)
