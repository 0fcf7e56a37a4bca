package org.zalvotix.vault.ui

import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/**
 * What the CLI borrows from the app: the questions it asks the operator and where a finished
 * item goes.
 */
interface CliPort {
    /** Whether a vault exists. */
    val hasVault: Boolean

    /** Whether a vault is unlocked. */
    val unlocked: Boolean

    /**
     * Does nothing unless overridden.
     */
    fun tick() {}

    /** Resolves the vault to act in, or null when there is none. */
    fun target(vault: String? = null): String?

    /** The vaults that are open. */
    fun openVaults(): List<String>

    /**
     * Has no default, unlike the lookups below, so every port must implement it.
     */
    fun nameInUse(name: String): Boolean

    /** Asks the operator and waits for the answer. */
    fun ask(title: String, body: String): CliAnswer

    /** Stores a finished item, optionally in a given vault and folder. */
    fun store(item: VaultItem, vault: String? = null, folder: String? = null): CliStored?

    fun audit(line: String) {}

    /** The item saved for a kind, if any. */
    fun kindItem(vault: String?, kind: CliKind): VaultItem? = null

    /** The item with this name and type, if any. */
    fun namedItem(vault: String?, folder: String?, name: String, type: Kind): VaultItem? = null

    /** Replaces [old] with [item]. */
    fun replace(old: VaultItem, item: VaultItem, vault: String?): CliStored? = null

    /** Stores [item] as the item for [kind]. */
    fun storeKind(kind: CliKind, item: VaultItem, vault: String?): CliStored? = null

    /**
     * Returns null by default, as do kindItem, namedItem, replace and storeKind. A port that
     * overrides none of these finds nothing and stores nothing through them.
     */
    fun appId(vault: String?): String? = null

    /** The display name of a folder, if known. */
    fun folderName(vault: String?, folderId: String): String? = null
}
