package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/** The words on one line, two spaces apart, in monospace. */
@Composable
private fun Words(words: List<String>) {
    Text(
        words.joinToString("  "),
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.titleMedium,
        color = Lp.strong,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(vertical = 6.dp),
    )
}

/**
 * Collapsible section headed "Advanced": tapping the header toggles it,
 * and the content is shown only while it is open.
 */
@Composable
private fun Advanced(content: @Composable ColumnScope.() -> Unit) {
    // Held with remember rather than rememberSaveable, so the section starts closed and closes
    // again after leaving composition or when the activity is recreated.
    var open by remember { mutableStateOf(false) }
    // Padding comes after clickable, so the tappable area includes the vertical padding.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { open = !open }
            .padding(vertical = 6.dp),
    ) {
        // Weight gives the label all leftover width, pushing the chevron to the end.
        Text(
            "Advanced",
            style = MaterialTheme.typography.labelLarge,
            color = Lp.muted,
            modifier = Modifier.weight(1f),
        )
        // Decorative, so it has no content description; the label is read instead.
        Icon(
            if (open) LpIcons.chevronUp else LpIcons.chevronDown,
            null,
            tint = Lp.muted,
            modifier = Modifier.size(18.dp),
        )
    }
    // While closed the content is not composed at all, so any state remembered inside it is
    // dropped on each collapse.
    if (open) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

@Composable
private fun Small(text: String) = Text(
    text,
    style = MaterialTheme.typography.bodySmall,
    color = Lp.faint,
)
