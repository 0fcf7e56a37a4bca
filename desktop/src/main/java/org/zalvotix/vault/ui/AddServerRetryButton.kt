/*
 * Renders one "Try again" button that sets model.start back to Start.Form, returning the
 * add-server flow to its form.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

internal class AddServerRetryButton(private val model: VaultModel) {
    @Composable
    fun ColumnScope.Content() {
        ButtonRow(listOf(
            Btn("Try again", LpIcons.refresh, PillStyle.PRIMARY) {
                model.start = Start.Form
            },
        ))
    }
}
