package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/**
 * Tells the user how to invite the account on the server, then offers
 * to go back to the form and try again.
 */
internal class AddServerRetryNote(private val model: VaultModel) {
    @Composable
    fun ColumnScope.Content() {
        // The command is shown in monospace so it can be copied exactly as written.
        Note(
            text = "On the server, run: zalvotix app tool vaultwarden " +
                "invite_someone 'email=you@mail.example', then try again.",
            icon = LpIcons.terminal,
            mono = true,
        )

        ButtonRow(listOf(
            Btn("Try again", LpIcons.refresh, PillStyle.PRIMARY) {
                // Only start changes here. The form fields in model are not cleared, so a retry
                // begins from what was already typed.
                model.start = Start.Form
            },
        ))
    }
}
