/*
 * Renders a recovery key as two centered monospace lines, split on its hyphens. The "\n" is always
 * added, so a key with four or fewer groups shows an empty second line.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.Lp

internal data class RecoveryKeyEntryContent(private val key: String) : ContentCard {
    @Composable
    override fun ColumnScope.Content() {
                // For example, "AAAA-BBBB-CCCC-DDDD-EEEE-FFFF" gives six chunks and becomes
                // "AAAA-BBBB-CCCC-DDDD\nEEEE-FFFF". A key with no hyphen stays whole on the first
                // line.
                val chunks = key.split('-')
        // The first four groups on one line, the rest on a second line.
        val line = chunks.take(4).joinToString("-") + "\n" + chunks.drop(4).joinToString("-")
        // fillMaxWidth is what lets TextAlign.Center center both lines across the card.
        Text(
            text = line,
            color = Lp.strong,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            lineHeight = 34.sp,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        )
    }
}
