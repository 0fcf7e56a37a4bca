package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem

/** An account that can be chosen to save into, with its items. */
class SaveTarget(val id: String, val name: String, val writable: Boolean, val items: List<VaultItem>)
