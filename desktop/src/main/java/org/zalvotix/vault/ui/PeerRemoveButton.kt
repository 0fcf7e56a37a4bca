/*
 * Draws a danger-styled Remove pill that, when clicked, asks the model to remove the given peer by
 * its id, with no confirmation step here.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

@Composable
internal fun PeerRemoveButton(
    model: VaultModel,
    peer: VaultModel.PeerView,
) {
        PillButton(label = "Remove", icon = LpIcons.trash, onClick = {
            model.removePeer(peer.id)
        }, modifier = Modifier, style = PillStyle.DANGER)
}
