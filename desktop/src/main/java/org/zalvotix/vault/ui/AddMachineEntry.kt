/*
 * Displays the command held in MachineAdd as small, strongly coloured text; it only reads
 * a.command and changes no state.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import org.zalvotix.admin.ui.Lp

// Shows the machine's command in a monospace font.
@Composable
fun ColumnScope.AddMachineEntry(a: MachineAdd) {
    Text(
        a.command,
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
        color = Lp.strong
    )
}
