/*
 * Draws the confirmation step for a new machine: its fingerprint, then any warning from a.message,
 * then a No button that calls d.reject(v) and a Yes button that calls d.confirm(v).
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Shows the fingerprint and lets the user reject or confirm the machine. */
internal class AddMachineStatusLambda(
    private val a: MachineAdd,
    private val d: MachineDesk,
    private val v: ServerView,
    private val m: VaultModel,
    private val f: MachineRow,
) {
    @Composable
    operator fun invoke(receiver: ColumnScope) { with(receiver) {
        EntryBox(true) { AddMachineEntryLambda(f)(this) }
        a.message?.let { Warn(it) }
        // Only Yes is passed through spin with the model and the "Keeping…" label; No runs
        // d.reject directly.
        ButtonRow(listOf(
            Btn("No", LpIcons.x, PillStyle.DANGER) { d.reject(v) },
            spin(
                Btn("Yes", LpIcons.check, PillStyle.POSITIVE) {
                    d.confirm(v)
                },
                m,
                "Keeping\u2026",
            ),
        ))
    } }
}
