/*
 * Shows a recovery key once: a title saying what the key unlocks, the key itself in an entry box,
 * then a warning to keep it away from this computer.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.LpIcons

/**
 * The key string goes unchanged to RecoveryKeyEntryContent, and this card adds no formatting of
 * its own.
 */
internal data class RecoveryKeyCardContent(private val key: String) : ContentCard {
    @Composable
    override fun ColumnScope.Content() {
        CardTitle(
            icon = LpIcons.key, title = "Your recovery key",
            subtitle = "If you ever forget your Keyring password, this key opens your Keyring and lets you choose a new password.",
        )
        // The key is drawn in the two-line layout of RecoveryKeyEntryContent inside an entry box.
        EntryBox(true) { with(RecoveryKeyEntryContent(key)) { Content() } }
        Warn("Keep this somewhere safe, away from this computer. It is shown only now. Anyone who has it and your Keyring file can open your Keyring.")
    }
}
