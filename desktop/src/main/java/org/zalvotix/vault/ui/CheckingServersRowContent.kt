/*
 * Draws one row for a link that is still being probed: a loading dot, a 12 dp gap, then a text
 * column. The class holds the whole server list, the model and the one server this row stands for.
 * Invoking it inside a ColumnScope emits the row. The list size decides whether the model's title
 * for that server appears above the fixed status line.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.LoadingDot
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.vpn.VaultLinkServer

/** A link still being probed: "Looking for your Keyring on it…". The title shows only when
 *  there are several being looked for at once. */
internal class CheckingServersRowContent(
    private val servers: List<VaultLinkServer>,
    private val m: VaultModel,
    private val s: VaultLinkServer,
) {
    @Composable
    operator fun ColumnScope.invoke() = Row(verticalAlignment = Alignment.CenterVertically) {
        LoadingDot()
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all the row width left after the dot and spacer.
        Column(modifier = Modifier.weight(1f)) {
            // With a single server only the status line shows; with two or more, each row also
            // names its link.
            if (servers.size > 1) {
                Text(
                    m.linkTitle(s),
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                    color = Lp.strong,
                    maxLines = 1,
                )
            }
            Text(
                "Looking for your Keyring on it…",
                style = MaterialTheme.typography.bodyMedium,
                color = Lp.muted,
            )
        }
    }
}
