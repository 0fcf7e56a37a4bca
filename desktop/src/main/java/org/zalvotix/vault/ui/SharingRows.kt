package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.Share

/** The head of a part of the sharing page: its icon and its name. */
@Composable
fun IconTab(title: String, icon: ImageVector) = Row(
    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
    Icon(icon, null, Modifier.size(18.dp), Lp.cyan)
    Text(title, color = Lp.strong, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
}

/** One share: who runs it and whether it still waits; a tap opens it. */
@Composable
fun MineShareRow(share: Share, onClick: () -> Unit) = Row1(
    LpIcons.users, if (share.waiting) Lp.amber else Lp.cyan,
    if (share.runByMe) "Run by you" else "Shared by ${share.runnerName}",
    if (share.waiting) "Waiting to be let in" else "Its people and shared folders", false, onClick,
)
