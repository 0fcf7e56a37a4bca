/*
 * Loads copy offers through the model, suspending until that call returns.
 */
package org.zalvotix.vault.ui

import kotlinx.coroutines.CoroutineScope

class HomeScreenLoadCopyOffers(private val model: VaultModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.loadCopyOffers()
    }
}
