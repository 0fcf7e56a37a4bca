/*
 * Renders the Keyring card, which holds one positive-styled button.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** The Keyring card content: just the change-password button. */
class SettingsKeyringSection(private val model: VaultModel) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // The click does nothing but call model.go(Screen.ChangeMain); no password is handled here.
    ButtonRow(listOf(Btn("Change Keyring password", LpIcons.key, PillStyle.POSITIVE) {
      model.go(Screen.ChangeMain)
    }))
  }
}
