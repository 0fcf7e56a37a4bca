/*
 * Checks all copies at once, then repeats the check after each pause until the model reports
 * inline.
 */
package org.zalvotix.vault.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import org.zalvotix.admin.ui.Tone

class HomeScreenCopyWatcher(private val model: VaultModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.checkAllCopies()
        // Re-checks faster while the backup summary is warning.
        while (!model.inline) {
            val warning = model.backupSummary()?.tone == Tone.WARN
            // The pause is 10 seconds when the summary tone is WARN and 60 seconds otherwise,
            // including when there is no summary.
            delay(if (warning) 10_000L else 60_000L)
            model.checkAllCopies()
        }
    }
}
