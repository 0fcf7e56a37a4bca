/*
 * Shows one server's folders as a list and opens dialogs to act on them. FoldersScreen reads the
 * folder map from the vault, sorts it by name and counts each folder's items from v.items. Four
 * local state values decide which overlay is on screen: the options sheet, the rename dialog, the
 * delete confirm or the new-folder dialog. Each overlay clears its own state before it calls the
 * model. FolderNameDialog keeps the typed name and passes back only a trimmed name that is not
 * blank.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.SmallIconButton

/*
 * One place to organise the vault.
 *
 * A folder lives on the server, so every device sees the same folders.
 * Deleting one keeps its items; they only lose the folder.
 */

/** The folders, sorted by name. */
@Composable
fun FoldersScreen(m: VaultModel, v: ServerView) {
    // The map is cached and rebuilt only when v.items or v.folderTick changes. A folder change
    // that touches neither leaves this list stale.
    val folders = remember(v.items, v.folderTick) { v.vault.folders() }
    // Sorting on the lowercase name puts "apple" before "Banana". Names that are equal apart from
    // case keep the map's order, because sortedBy is stable.
    val rows = folders.entries.sortedBy { it.value.lowercase() }

    // The folder the options sheet is open on, and the one being renamed.
    var sheet by remember { mutableStateOf<String?>(null) }
    // Null means the dialog is closed. Holding the folder id rather than its name keeps each
    // dialog tied to one folder.
    var renaming by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<String?>(null) }
    // A plain flag is enough here, because a new folder has no id yet.
    var making by remember { mutableStateOf(false) }

    VaultPage(
        title      = "Folders",
        subtitle = v.name,
        icon       = LpIcons.folder,
        onBack     = { m.go(Screen.Server(v.conn.id)) },
    ) {
        VCard {
            CardTitle(LpIcons.folder, "Folders",
                "Group your logins, cards and notes. Folders are kept on the server, so every device sees them.")

            // A notice from the model shows inside the card until something sets it to null.
            m.notice?.let { Note(it, LpIcons.infoCircle, Lp.amber) }

            if (rows.isEmpty())
                Note("No folders yet. Make one with New folder.", LpIcons.folder)

            // Each row counts by walking every item, so the work grows with folders times items.
            // The first flag marks only the top row.
            rows.forEachIndexed { index, (id, name) ->
                val count = v.items.count { it.folderId == id }
                Row1(
                    icon      = LpIcons.folder,
                    tint      = Lp.cyan,
                    title     = name,
                    subtitle  = plural(count, "item"),
                    first     = index == 0,
                    // Open the server view on this folder.
                    onClick   = {
                        m.openFolder = id
                        m.go(Screen.Server(v.conn.id))
                    },
                    trailing  = {
                        SmallIconButton(LpIcons.moreH, "Options for $name") { sheet = id }
                    },
                )
            }

            ButtonRow(listOf(
                Btn("New folder", LpIcons.plus, PillStyle.POSITIVE, enabled = !m.busy) {
                    m.notice = null; making = true   // clear any old notice before the dialog opens
                },
            ))
        }
    }

    // The name falls back to an empty title when the id is no longer in the map.
    sheet?.let { id ->
        val name = folders[id] ?: ""
        val count = v.items.count { it.folderId == id }
        OptionsSheet(
            title    = name,
            subtitle = plural(count, "item"),
            items    = listOf(
                MenuItem(LpIcons.users, "Share this folder…", "Move its items into a shared folder",
                    enabled = v.items.any { it.folderId == id } && !m.busy) { m.sharing.askShareFolder(v, id) },
                MenuItem(LpIcons.edit, "Rename")   { renaming = id },
                MenuItem(LpIcons.trash, "Delete", subtitle = "Its items are kept, in no folder", danger = true) { deleting = id },
            ),
            onDismiss = { sheet = null },
        )
    }

    renaming?.let { id ->
        val name = folders[id] ?: ""
        FolderNameDialog(title = "Rename folder", action = "Rename", start = name,
            onDismiss = { renaming = null },
            confirm = { new -> renaming = null; m.renameFolder(v, id, new) },
        )
    }

    deleting?.let { id ->
        val name = folders[id] ?: ""
        // The body picks its wording from this count: 1 gives "Its 1 item", and 0 gives "Its 0
        // items".
        val count = v.items.count { it.folderId == id }
        // Deleting a folder keeps its items (they only lose the folder), so the
        // dialog says so.
        ConfirmDialog(
            title       = "Delete $name?",
            body        = if (count == 1) "Its 1 item is kept, in no folder." else "Its $count items are kept, in no folder.",
            confirmLabel = "Delete",
            onConfirm   = { deleting = null; m.deleteFolder(v, id) },
            onDismiss   = { deleting = null },
        )
    }

    // The dialog starts empty, so the new name comes only from what is typed.
    if (making)
        FolderNameDialog(title = "New folder", action = "Make folder", start = "",
            onDismiss = { making = false },
            confirm = { new -> making = false; m.createFolder(v, new) },
        )
}

/**
 * Ask for a folder name, in a [LpDialog].
 */
@Composable
fun FolderNameDialog(title: String, action: String, start: String,
    onDismiss: () -> Unit, confirm: (String) -> Unit) {

    // remember has no key, so start seeds the field only when the dialog first appears. A later
    // start is ignored while the dialog stays open.
    var name by remember { mutableStateOf(start) }
    // Input of "  " turns off the button action. " Work " passes, and confirm receives "Work".
    val ok = name.trim().isNotEmpty()

    LpDialog(
        title     = title,
        onDismiss = onDismiss,
        buttons   = {
            PillButton(action, LpIcons.check,
                onClick = { if (ok) confirm(name.trim()) },
                style   = if (ok) PillStyle.POSITIVE else PillStyle.OUTLINED)
        },
        icon      = LpIcons.folder,
    ) {
        // Each keystroke updates name, which recomputes ok and the button style.
        LpField("Folder name", name, { name = it }, placeholder = "For example Work")
    }
}
