/*
 * Draws one device entry: a key icon beside the device's comment and short key id, then Name it
 * and Remove buttons. Neither button acts on the device; each writes it into a caller-owned
 * MutableState, so the caller decides what follows once naming or removing is non-null.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.DeviceRow

@Composable
internal fun ColumnScope.DeviceEntryContent(
    d: DeviceRow,
    naming: MutableState<DeviceRow?>,
    nameText: MutableState<String>,
    removing: MutableState<DeviceRow?>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(imageVector = LpIcons.key, contentDescription = null, modifier = Modifier.size(22.dp), tint = Lp.amber)
        // Weight 1f lets the text column fill the width left after the 22 dp icon and the 12 dp
        // gap.
        Column(modifier = Modifier.weight(1f)) {
            // Unnamed devices fall back to their short key id
            Text(text = d.comment.ifEmpty { "Key ${d.shortId}" }, color = Lp.strong, style = MaterialTheme.typography.bodyLarge)
            // Shown even for an unnamed device, which then shows its key id on both lines.
            Text(text = "Key ${d.shortId}", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
    // Name it also resets nameText to empty, so a name typed for an earlier device is not carried
    // over to this one.
    ButtonRow(
        buttons = listOf(Btn(label = "Name it", icon = LpIcons.edit, onClick = {
            naming.value = d
            nameText.value = ""
        }), Btn(label = "Remove", icon = LpIcons.trash, style = PillStyle.DANGER, onClick = {
            removing.value = d
        }),)
    )
}
