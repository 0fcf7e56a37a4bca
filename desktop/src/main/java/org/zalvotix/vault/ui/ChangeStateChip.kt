/*
 * Maps one server's change state to a status chip: changing shows a loading chip and returns
 * early, while the other states get a labelled, coloured MetaChip.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.vault.core.ChangeState

/** Shows the change progress of one server as a chip. */
@Composable
fun ChangeStateChip(st: ChangeState) {
    if (st == ChangeState.CHANGING) { LoadingChip("Changing…"); return }
    // Any state not listed below falls back to a muted clock chip labelled with an ellipsis.
    val (text, icon, color) = when (st) {
        ChangeState.CHANGED -> Triple("Changed", LpIcons.check, Lp.green)
        ChangeState.WAITING -> Triple("Waiting", LpIcons.clock, Lp.amber)
        ChangeState.FAILED  -> Triple("Failed", LpIcons.warn, Lp.red)
        else                -> Triple("…", LpIcons.clock, Lp.muted)
    }
    MetaChip(text, icon, color)
}
