/*
 * Draws a switch that shows weeklyOn and passes each change to setWeekly.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable

@Composable
internal fun backupServerWeeklyToggle(m: VaultModel): Unit {
    Toggle(m.weeklyOn, onChange = { on -> m.setWeekly(on) })
}
