/*
 * Draws the fingerprint of a MachineRow as strong monospace title text in the caller's column
 * scope; AddMachineStatusLambda places it inside an entry box.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import org.zalvotix.admin.ui.Lp

/** Shows the machine's fingerprint. */
internal class AddMachineEntryLambda(
    private val f: MachineRow,
) {
    @Composable
    operator fun invoke(receiver: ColumnScope) { with(receiver) {
        Text(
        f.fingerprint,
        color = Lp.strong,
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.titleMedium,
    )
    } }
}
