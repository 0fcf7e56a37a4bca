package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.LpCheckbox
import org.zalvotix.admin.ui.Lp
import kotlin.Pair

// Draws one selectable row per option, with a checkbox and its label.
@Composable
private fun Ticks(options: List<Pair<String, String>>, picked: SnapshotStateList<String>) {
    // Options sharing an id share one entry in picked, so their rows tick and untick together. The
    // row and checkbox callbacks are remembered per list and id, keeping them the same across
    // recompositions.
    options.forEach { (id, label) ->
        val onTick: () -> Unit = remember(picked, id) {
            { if (picked.contains(id)) picked.remove(id) else picked.add(id) }
        }
        // The whole row flips the tick, so tapping the label toggles too.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onTick).padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The box reports the new value and the code sets that state rather than flipping it.
            LpCheckbox(
                checked = picked.contains(id),
                onCheckedChange = remember(picked, id) { { v: Boolean -> if (v) picked.add(id) else picked.remove(id) } },
            )
            Spacer(Modifier.width(8.dp))
            Text(label, color = Lp.ink)
        }
    }
}
