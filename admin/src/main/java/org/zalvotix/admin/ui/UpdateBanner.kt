package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.update.UpdateWatcher

/** The strip that offers a waiting new version, until it is taken or put off; nothing while there is none. */
@Composable
fun UpdateBanner(watcher: UpdateWatcher) {
    val offer = watcher.offer ?: return
    val scope = rememberCoroutineScope()
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth().background(Skin.card, shape).border(1.dp, Lp.green.copy(alpha = 0.6f), shape).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(LpIcons.update, Lp.green, 32.dp)
        Text(watcher.error ?: "Version ${offer.version} is ready", Modifier.weight(1f), color = if (watcher.error != null) Lp.amber else Lp.strong,
            fontSize = 14.sp, fontWeight = FontWeight.Medium)
        if (!watcher.working) PillButton("Later", LpIcons.clock, { watcher.later() }, small = true)
        PillButton(if (watcher.ready) "Install" else "Update", LpIcons.download, { watcher.update(scope, offer) },
            style = PillStyle.POSITIVE, busy = watcher.working, busyLabel = "Updating…", small = true)
    }
}
