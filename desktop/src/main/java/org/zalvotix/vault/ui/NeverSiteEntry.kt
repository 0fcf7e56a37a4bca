/*
 * Renders one never-list site as a bold label followed by a full-width outlined Remove button in
 * the caller's column.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

/** One site in the never list with its Remove action. */
@Composable
fun ColumnScope.NeverSiteEntry(h: String, model: VaultModel) {
    // The label gets its own column with bottom padding to space it from the button; spacedBy has
    // no visible effect with the single child here.
    Column(Modifier.padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // h is shown exactly as given, with no trimming or formatting.
        Text(h, color = Lp.strong, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge)
    }
    // The click hands h unchanged to removeNever.
    PillButton("Remove", LpIcons.x, { model.removeNever(h) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
}
