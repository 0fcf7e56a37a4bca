package org.zalvotix.vault.ui

/** Refreshes the links when this screen is focused. */
private suspend fun refreshIfFocused(focused: Boolean, m: VaultModel) {
    // When not focused, this returns at once without refreshing.
    if (focused) m.refreshLinks()
}
