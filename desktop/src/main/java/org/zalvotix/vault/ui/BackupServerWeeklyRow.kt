/*
 * Shows the weekly-copy controls for an open backup server. These are a row that turns weekly
 * saving on or off and a button that saves a copy immediately.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.WeeklyResult

@Composable
internal fun ColumnScope.BackupServerOpen(m: VaultModel): Unit {
    // Clicking the row and using the trailing toggle both call setWeekly with the opposite of
    // weeklyOn, so they change the same setting.
    Row1(LpIcons.clock, Lp.cyan, "Save a copy every week", WeeklyResult.words(m.weeklyLast), true,
        trailing = { backupServerWeeklyToggle(m) },
        onClick = { m.setWeekly(!m.weeklyOn) })
    // The save button passes the model's weeklyBusy flag and the label "Saving…" to busy().
    ButtonRow(
        listOf(Btn("Save a copy now", LpIcons.download, style = PillStyle.PRIMARY,
            onClick = { m.copyNow() }).busy(m.weeklyBusy, "Saving…")),
    )
}
