package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/**
 * The "Keep a copy" offer card on the home screen: a warning with the first
 * offered server's copy message, a progress line while copies are being set up,
 * and buttons to decline the offer or keep a copy of every offered server.
 */
@Composable
internal fun ColumnScope.HomeScreenStatusCard(offered: List<ServerView>, m: VaultModel) {
    // Only the first server with a copy message gets a warning; if none has one, no warning shows
    // but the buttons still do.
    val offer = offered.firstOrNull { it.copyMessage != null }
    offer?.copyMessage?.let { message -> Warn(message) }

    // While any copy is being set up, show progress and hold the buttons.
    val working = offered.any { it.copyBusy }
    if (working) LoadingLine("Setting up the copies. The ZalvoTix app shows the steps.", true)

    ButtonRow(
        listOf(
            Btn("Not now", LpIcons.x, PillStyle.PRIMARY, !working) { m.declineOffer() },
            Btn("Keep a copy", LpIcons.cloud, PillStyle.POSITIVE, !working) { m.keepCopyAll() },
        ),
    )
}
