/*
 * Lays out the add-machine form: a name field, a folder picker, a read-mode picker, an optional
 * warning and one button. Each control writes straight into the MachineAdd object, so the form
 * keeps no state of its own. The button takes a.ready and asks MachineDesk to make the command.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.PillStyle

@Composable
internal fun ColumnScope.AddMachineContent(
    a: MachineAdd,
    folders: List<Map.Entry<String, String>>,
    d: MachineDesk,
    v: ServerView,
    m: VaultModel
) {
    CardTitle(LpIcons.terminal, "Which machine", "It reads one folder. Nothing else in your vault.")
    LpField("", a.name, { a.name = it }, hint = "Name, like Build box")
    // Null when no folder is chosen or the chosen id is not in the list, so the picker shows its
    // placeholder.
    val folder = folders.firstOrNull { it.key == a.folderId }
    // An empty list still gets one item, with an empty action, that points the user to Folders.
    val folderItems = if (folders.isEmpty()) listOf(
        MenuItem(LpIcons.infoCircle, "No folders yet", "Make one under Folders first") {}
    ) else folders.map { f -> MenuItem(LpIcons.folder, f.value) { a.folderId = f.key } }
    Picker(LpIcons.folder, folder?.value ?: "Choose its folder", "Its folder", folderItems)
    val modeItems = listOf(
        MenuItem(LpIcons.shield, "Ask me first", "A question on your screen each time") { a.mode = "ask" },
        MenuItem(LpIcons.unlock, "Allow", "No question; for low-value things") { a.mode = "allow" }
    )
    Picker(LpIcons.shield, modeWords(a.mode), "When it reads", modeItems)
    a.message?.let { Warn(it) }
    ButtonRow(listOf(spin(Btn("Show the command", LpIcons.arrowRight, PillStyle.POSITIVE, a.ready) { d.makeCommand(v) }, m, "Working…")))
}
