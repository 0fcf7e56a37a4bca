/*
 * Shows a full-width button that allows this device for the given server view.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

@Composable
internal fun deviceAllowButton(m: VaultModel, v: ServerView, mod: Modifier): Unit {
    // Nothing is drawn while m.busy is true, so this button cannot call allowThisDevice then.
    if (!m.busy) PillButton("Allow this device", LpIcons.check, onClick = { m.allowThisDevice(v) }, modifier = mod, style = PillStyle.POSITIVE, fillWidth = true)
}
