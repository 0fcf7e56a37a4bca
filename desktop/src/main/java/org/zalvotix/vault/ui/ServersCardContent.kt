package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ChipTray
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

internal class ServersCardContent(private val m: VaultModel) {
    /** The whole servers card — title row, one entry per server, and the "Add a server" button. */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Card heading: the server icon, the title and its tagline, plus the header content.
        CardTitle(
            icon = LpIcons.server,
            title = "Your servers",
            subtitle = "Each server keeps its own vault.",
            titleAction = { ServersCardHeader(m) },
        )
        // One entry per saved server: the server's name (with its tag beneath, if any), then its
        // chips. Tapping anywhere on the entry opens that server.
        m.servers.forEachIndexed { i, v ->
            EntryBox(
                first = i == 0,
                modifier = Modifier.clickable {
                    // openType is cleared before navigating, so the server screen opens with no
                    // type set.
                    m.openType = null
                    m.go(org.zalvotix.vault.ui.Screen.Server(v.conn.id))
                },
            ) {
                // With three servers, index 0 gets canUp false and index 2 gets canDown false; a
                // lone server gets neither, though its handle is hidden anyway.
                val canUp = i > 0
                val canDown = i < m.servers.lastIndex
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Reorder grip, only shown when there is more than one server.
                    if (m.servers.size > 1) {
                        // Moves are keyed by connection id, not by index, so the call names the
                        // server whatever its current position.
                        ServerMoveHandle(canUp, canDown) { m.moveServer(v.conn.id, it) }
                    }
                    // The server icon tile.
                    IconTile { Icon(LpIcons.server, contentDescription = null) }
                    // Weight 1 lets the name column take the leftover width, which keeps the arrow
                    // at the right edge.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(v.name, color = Lp.strong, style = MaterialTheme.typography.bodyLarge)
                        // A null tag leaves the name on a single line.
                        m.nameTag(v)?.let {
                            Text(it, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
                }
                Spacer(Modifier.height(10.dp))
                ChipTray(itemSpacing = 5.dp) { HomeScreenChipTray(v, m) }
            }
        }
        // The note appears only for a positive count.
        if (m.notHere > 0) NotHereNote(m)
        // start is set to Form before navigating to the add screen.
        ButtonRow(
            listOf(Btn("Add a server", LpIcons.plus) { m.start = Start.Form; m.go(org.zalvotix.vault.ui.Screen.AddServer(false)) }),
        )
    }
}
