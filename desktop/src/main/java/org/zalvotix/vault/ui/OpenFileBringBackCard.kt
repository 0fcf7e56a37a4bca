/*
 * Shows a card with a single action that brings the opened file back into ElbeRia by calling
 * model.bringBackFile(). The action depends on model.keyring. While it is null, a lock note is
 * shown and the button is disabled. The button is passed through spin together with the model and
 * the "Bringing it back…" label.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** "Put it back in ElbeRia": one button that brings the opened file back. */
internal data class OpenFileBringBackCard(private val model: VaultModel) : ContentCard {

    @Composable
    override fun ColumnScope.Content() {
        CardTitle(
            LpIcons.upload,
            "Put it back in ElbeRia",
            "Adds what is missing here. Nothing you already have is changed.",
        )

        // This check and the button's enabled flag both read model.keyring, so the note appears
        // exactly when the button is disabled.
        if (model.keyring == null) {
            Note(
                "Unlock your Keyring first: bringing a file back needs it open.",
                LpIcons.lock,
            )
        }

        // The row holds one button. Its click handler only calls the model.
        ButtonRow(
            listOf(
                spin(
                    Btn(
                        "Bring it all back", LpIcons.upload, PillStyle.POSITIVE,
                        enabled = model.keyring != null,
                        onClick = { model.bringBackFile() },
                    ),
                    model,
                    "Bringing it back…",
                ),
            ),
        )
    }
}
