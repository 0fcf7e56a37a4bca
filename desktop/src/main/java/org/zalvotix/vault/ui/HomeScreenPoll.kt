package org.zalvotix.vault.ui

import kotlinx.coroutines.delay

/**
 * Re-asks for the links every four seconds, for as long as the coroutine runs.
 */
internal suspend fun pollLinks(m: VaultModel) {
    // Ends only on cancellation; the first refresh comes after four seconds.
    while (true) {
        delay(4_000)
        // Skipped while the model is inline.
        if (!m.inline) m.refreshLinks()
    }
}
