/*
 * Draws the card that gives the user a one-time command to run on the new machine, with the
 * command in an entry box, a copy button and any warning from a.message. When a.ways holds more
 * than one address a picker appears, and its label clamps a.way into range, so way 5 with two ways
 * shows the second url.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.PillStyle

/** The command step. Copy goes through the platform; the address is chosen here. */
internal class AddMachineCardLambda(
    private val a: MachineAdd,
    private val m: VaultModel,
    private val d: MachineDesk,
) {
    @Composable
    operator fun invoke(receiver: ColumnScope) { with(receiver) {
        CardTitle(
            LpIcons.terminal,
            "Run this on the machine",
            "It is good for ten minutes and works once.",
        )
        EntryBox(true) { AddMachineEntry(a) }
        // Only offer a choice when there is one.
        if (a.ways.size > 1) Picker(
            LpIcons.globe,
            a.ways[a.way.coerceIn(a.ways.indices)].url,
            "The address it uses",
            a.ways.mapIndexed { i, w ->
                MenuItem(LpIcons.globe, w.url) {
                    // Store the index first, then rebuild the command for the chosen way with the
                    // same code, so Copy takes the command for the address now shown.
                    a.way = i
                    a.command = d.command(w, a.code)
                }
            },
        )
        ButtonRow(listOf(
            Btn("Copy", LpIcons.copy, PillStyle.PRIMARY, true) { m.platform.copy(a.command) }
        ))
        a.message?.let { Warn(it) }
    } }
}
