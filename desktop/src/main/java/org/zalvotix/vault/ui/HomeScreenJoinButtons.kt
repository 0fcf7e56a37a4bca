/*
 * Draws the two choices for a join prompt. One defers the join through the model. The other clears
 * any earlier join error and opens the account screen for the prompt's server.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

class HomeScreenJoinButtons(private val model: VaultModel, private val prompt: VaultModel.JoinPrompt) {
    @Composable operator fun invoke(scope: ColumnScope) {
        // Clearing joinError before navigating stops an old error from being carried onto the
        // account screen.
        ButtonRow(listOf(
            Btn("Not now", LpIcons.x, PillStyle.PRIMARY, onClick = { model.joinNotNow() }),
            Btn("Continue", LpIcons.arrowRight, PillStyle.POSITIVE, onClick = {
                model.joinError = null
                model.go(Screen.JoinAccount(prompt.serverId))
            }),
        ))
    }
}
