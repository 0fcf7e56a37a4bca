/*
 * Renders the Backups card: a title, then two rows that read and write the shared VaultModel. The
 * first row clears two stored messages and then navigates. The second row takes its colour and
 * subtitle from hasRecovery.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/** The Backups card content: Backup files and Recovery key rows. */
class SettingsBackupsSection(private val model: VaultModel) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    CardTitle(LpIcons.file, "Backups",
      "A file you keep, and a key for if you forget your password.")
    // Sets savedMessage and copiesMessage to null before calling go, so the Copies screen opens
    // with neither set.
    Row1(
      LpIcons.file,
      Lp.cyan,
      "Backup files",
      "Save, open or export your passwords",
      onClick = {
        model.savedMessage = null
        model.copiesMessage = null
        model.go(Screen.Copies)
      },
    )
    // When hasRecovery is true the row is green and says "Made", otherwise it is orange. A click
    // calls makeRecoveryKey in either state.
    Row1(
      LpIcons.key,
      if (model.hasRecovery) Lp.green else Lp.orange,
      "Recovery key",
      if (model.hasRecovery) "Made. Make a new one if you lost it" else "Not made yet",
      onClick = { model.makeRecoveryKey() },
    ) {
      RecoveryKeyExtra(model)
    }
  }
}
