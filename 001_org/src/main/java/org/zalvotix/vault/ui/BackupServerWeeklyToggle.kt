package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.LpSwitch

/**
 * Hands the new state to setWeekly instead of writing weeklyOn directly.
 */
@Composable
internal fun backupServerWeeklyToggle(m: VaultModel): Unit {
    LpSwitch(m.weeklyOn, onCheckedChange = { on -> m.setWeekly(on) }, label = "Save a copy every week")
}
