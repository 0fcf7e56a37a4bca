/*
 * Draws a danger-styled Remove button for one device row.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.DeviceRow

@Composable
internal fun deviceRemoveButton(d: DeviceRow, removing: MutableState<DeviceRow?>): Unit {
    // A click only stores d in the shared removing state. Code that reads that state carries out
    // the removal.
    PillButton("Remove", LpIcons.trash, onClick = { removing.value = d }, modifier = Modifier, style = PillStyle.DANGER)
}
