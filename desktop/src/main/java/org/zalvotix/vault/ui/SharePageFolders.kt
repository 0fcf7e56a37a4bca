/*
 * Draws the "Shared folders" card of a share page as one row per folder, each of which can be
 * expanded in place to list its items. openState holds the id of at most one open folder, so
 * opening one folder closes whichever was open before. The card sets folderMenuState and
 * newFolderState but never reads them. Folder rows count their items through sharing.items, and
 * item rows navigate through model.go.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.SmallIconButton
import org.zalvotix.vault.core.People
import org.zalvotix.vault.core.Person
import org.zalvotix.vault.core.Share
import org.zalvotix.vault.core.SharedFolder
import org.zalvotix.vault.core.Sharing

/** The "Shared folders" card: every folder in the sharing plus the "folder menu" row button. */
internal class SharePageFolders(
    private val sh: Share,
    private val folders: List<SharedFolder>,
    private val model: VaultModel,
    private val sharing: Sharing,
    private val shareId: String,
    private val people: List<Person>,
    private val openState: MutableState<String?>,
    private val view: ServerView,
    private val folderMenuState: MutableState<SharedFolder?>,
    private val newFolderState: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        CardTitle(LpIcons.folder, "Shared folders",
            if (sh.runByMe) "Everyone you add to a folder sees and edits what is in it."
            else "What ${sh.runnerName} shares with you. You can edit it too.")

        if (folders.isEmpty()) {
            Note(if (sh.runByMe) "No shared folders yet." else "Nothing is shared with you yet.", LpIcons.folder)
        }
        folders.forEachIndexed { i, f ->
            val items = sharing.items(shareId, f.id)
            // A member counts for this folder when the folder's id is in their folders list. The
            // names are computed for every viewer but shown only to the runner.
            val who = people.filter { f.id in it.folders }.map { p -> p.name }
            // For the runner, a folder no member belongs to ends in "only you". Anyone else sees
            // just the item count.
            val line = "${plural(items.size, "item")}" +
                    if (sh.runByMe) " · ${if (who.isEmpty()) "only you" else People.join(who)}" else ""
            // Tapping a folder opens it, tapping the open one closes it.
            Row1(LpIcons.folder, Lp.cyan, f.name, line, i == 0, {
                openState.value = if (openState.value == f.id) null else f.id
            }, trailing = if (sh.runByMe) { {
                SmallIconButton(LpIcons.moreH, "Options for ${f.name}") { folderMenuState.value = f }
            } } else null)

            if (openState.value == f.id) {
                if (items.isEmpty()) {
                    Small(if (sh.runByMe) "Empty. Share an item into it from the item's ⋯ menu." else "Empty.")
                }
                // The subtitles are computed once per open folder and looked up by item id for
                // each row.
                val apart = apartOf(view, items)
                // Order follows the raw name, ignoring case, while the row shows titleOf, so the
                // displayed titles need not appear sorted.
                items.sortedBy { it.name.lowercase() }.forEach { item ->
                    Row1(kindIcon(item.kind), Lp.muted, titleOf(view, item),
                        apart[item.id], false, { model.go(Screen.Item(view.conn.id, item.id)) })
                }
            }
        }
        if (sh.runByMe) {
            // The button is disabled while the model is busy or sharing is unavailable.
            ButtonRow(listOf(Btn("New shared folder", LpIcons.plus, PillStyle.OUTLINED,
                !model.busy && sharing.available) { newFolderState.value = true }))
        }
    }
}
