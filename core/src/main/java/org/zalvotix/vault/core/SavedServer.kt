package org.zalvotix.vault.core

/**
 * One saved server: its name, its addresses, the login e-mail, the login password
 * ([password] is null when it is not known), its items and its folders.
 */
class SavedServer(
    val name: String,
    val addresses: List<String>,
    val email: String,
    val password: String?,
    val items: List<VaultItem>,
    // The vault's folders, id -> decrypted name.
    val folders: Map<String, String> = emptyMap(),
) {
    /** The folder each item belongs to, in the same order as [items]. */
    fun folderNames(): List<String> = items.map { folders[it.folderId].orEmpty() }
}
