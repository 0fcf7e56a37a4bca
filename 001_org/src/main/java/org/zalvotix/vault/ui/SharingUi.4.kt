package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.Person
import org.zalvotix.vault.core.SharedFolder

// One share: its people, its folders, and the menus and dialogs that act on them.
@Composable
fun SharePage(m: VaultModel, v: ServerView, shareId: String) {
    val sm = m.sharing
    val s = remember(v.vault) { sm.of(v) }
    // Recomputed whenever the items or the sharing tick change, so a share that disappears turns
    // null on the next pass.
    val sh = remember(v.items, sm.tick) { s.shares().firstOrNull { it.id == shareId } }
    // The share is gone: go back to the sharing screen.
    if (sh == null) { LaunchedEffect(Unit) { m.go(SharingScreen(v.conn.id)) }; return }

    val folders = remember(v.items, sm.tick) { s.folders(shareId) }
    // Read fresh on every pass, not remembered. It leaves out the runner and anyone with a status
    // below zero; an unloaded list counts as empty.
    val people = (sm.people[shareId] ?: emptyList()).filter { !it.isRunner && it.status >= 0 }

    var adding by remember { mutableStateOf(false) }
    var personMenu by remember { mutableStateOf<Person?>(null) }
    var removing by remember { mutableStateOf<Person?>(null) }
    var folderMenu by remember { mutableStateOf<SharedFolder?>(null) }
    var folderEdit by remember { mutableStateOf<SharedFolder?>(null) }
    var newFolder by remember { mutableStateOf(false) }
    var deletingFolder by remember { mutableStateOf<SharedFolder?>(null) }
    // Starts with the only folder open when there is exactly one; with zero or several,
    // singleOrNull gives null and all start closed. Keyed by shareId, so another share starts
    // over.
    var open by remember(shareId) { mutableStateOf(folders.singleOrNull()?.id) }
    var menu by remember { mutableStateOf(false) }
    var stopping by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }

    // Fetch the people of a share you run, if they are not loaded yet.
    LaunchedEffect(shareId) {
        // Only a null entry triggers the load: an empty list counts as loaded and is not fetched
        // again.
        if (sh.runByMe && sm.people[shareId] == null) sm.loadPeople(v)
    }

    VaultPage(sm.title(sh), "${sm.runBy(sh)} · ${v.name}",
        LpIcons.users, { m.go(SharingScreen(v.conn.id)) },
        { HeaderIconButton(LpIcons.moreH, "More for this share") { menu = true } },
        ) {
        // Only for someone who does not run the share, and only when there is a wait or a note to
        // show.
        if (!sh.runByMe && (sh.waiting || sm.note != null)) VCard {
            if (sh.waiting) Small("Waiting for ${sh.runnerName} to let you in.")
            sm.note?.let { Small(it) }
        }
        if (sh.runByMe) VCard {
            Text("People in this share", color = Lp.ink, style = MaterialTheme.typography.titleSmall)
            if (people.isEmpty()) Small("No one yet.")
            else for (p in people) Row1(LpIcons.users, Lp.muted, p.name,
                if (p.needsCheck) "Waiting for the key check" else "In this share",
                onClick = { personMenu = p })
            // Disabled while the model is busy or the share is not available.
            PillButton(label = "Add someone", icon = LpIcons.users, onClick = { adding = true },
                enabled = !m.busy && s.available)
        }
        VCard {
            Text("Shared folders", color = Lp.ink, style = MaterialTheme.typography.titleSmall)
            if (folders.isEmpty()) Small("No shared folders yet.")
            for (f in folders) {
                val items = s.items(shareId, f.id)
                Row1(LpIcons.users, Lp.muted, f.name, plural(items.size, "item"),
                    onClick = { open = if (open == f.id) null else f.id })
                if (open == f.id) {
                    for (item in items) Row1(kindIcon(item.kind), Lp.muted, item.name, "Open",
                        onClick = { m.go(Screen.EditItem(v.conn.id, item.id, item.kind)) })
                    if (sh.runByMe) PillButton(label = "Folder options", icon = LpIcons.moreH,
                        onClick = { folderMenu = f }, style = PillStyle.OUTLINED)
                }
            }
            if (sh.runByMe) PillButton(label = "New shared folder", icon = LpIcons.users,
                onClick = { newFolder = true }, enabled = !m.busy && s.available)
        }
        VCard {
            // People takes its irregular plural; folder uses the default form.
            Small("Run by ${sh.runnerName} · ${plural(people.size, "person", "people")} · ${plural(folders.size, "folder")}")
        }
    }

    // The share's own menu.
    if (menu) {
        OptionsSheet(title = sm.title(sh), subtitle = sm.runBy(sh),
            onDismiss = { menu = false },
            items = if (sh.runByMe) listOf(
                MenuItem(LpIcons.edit, "Change your name",
                    "What people see in \"Run by …\"", onClick = { renaming = true }),
                MenuItem(LpIcons.trash, "Stop sharing",
                    "Everything comes back into your own passwords",
                    danger = true, enabled = !m.busy && s.available, onClick = { stopping = true }),
            ) else listOf(MenuItem(LpIcons.signOut, "Leave this share",
                "You stop seeing what ${sh.runnerName} shares", danger = true,
                enabled = !m.busy && s.available, onClick = { leaving = true })))
    }
    personMenu?.let { p ->
        OptionsSheet(onDismiss = { personMenu = null },
            title = p.name,
            subtitle = if (p.needsCheck) "Waiting for the key check" else "In this share",
            items = buildList {
                // The key check entry appears only for someone still waiting on it.
                if (p.needsCheck) add(MenuItem(LpIcons.key, "Check key words",
                    "Let them in", onClick = { sm.startCheck(v, shareId, p) }))
                add(MenuItem(LpIcons.trash, "Take out of this share",
                    "Their access ends at once", danger = true,
                    enabled = !m.busy && s.available,
                    onClick = { removing = p }))
            })
    }
    removing?.let { p ->
        ConfirmDialog(title = "Take ${p.name} out?",
            body = "${p.name} stops seeing everything in this share at once. Their own passwords are not touched.",
            confirmLabel = "Take out",
            onConfirm = { removing = null; sm.remove(v, shareId, p) },
            onDismiss = { removing = null })
    }
    folderMenu?.let { f ->
        OptionsSheet(onDismiss = { folderMenu = null },
            title = f.name, subtitle = plural(s.items(shareId, f.id).size, "item"),
            items = listOf(
                MenuItem(LpIcons.users, "Who sees it", "Pick the people",
                    onClick = { folderEdit = f }),
                MenuItem(LpIcons.trash, "Delete", "Its items stay in the share, in no folder",
                    danger = true, onClick = { deletingFolder = f }),
            ))
    }
    folderEdit?.let { f ->
        FolderPeopleDialog("Who sees ${f.name}", "Save", f.name, people,
            people.filter { f.id in it.folders }.map { it.memberId },
            { folderEdit = null }) { name, ids ->
            folderEdit = null
            sm.editFolder(v, shareId, f, name, ids)
        }
    }
    if (newFolder) {
        FolderPeopleDialog("New shared folder", "Make folder", "", people,
            people.map { it.memberId },
            { newFolder = false }) { name, ids ->
            newFolder = false
            sm.makeFolder(v, shareId, name, ids)
        }
    }
    deletingFolder?.let { f ->
        ConfirmDialog(title = "Delete ${f.name}?",
            body = "Its items stay in the share, in no folder, and only you see them.",
            confirmLabel = "Delete",
            onConfirm = { deletingFolder = null; sm.deleteFolder(v, shareId, f) },
            onDismiss = { deletingFolder = null })
    }
    if (adding) AddSomeoneDialog(v.name, folders, onDismiss = { adding = false },
        onAdd = { name, ids -> adding = false; sm.invite(v, shareId, name, ids) })

    // Let someone in only once both sides read the same key words.
    sm.checking?.takeIf { sm.checkingShare == shareId }?.let { (p, words, hex) ->
        var mismatch by remember { mutableStateOf(false) }
        LpDialog(title = "Check ${p.name}'s key words", onDismiss = { sm.checking = null },
            icon = LpIcons.key,
            action = { PillButton(label = "They match", icon = LpIcons.check,
                onClick = { sm.confirm(v) }, style = PillStyle.POSITIVE) },
            body = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text("Ask ${p.name} to open ElbeRia, then ${v.name}, then Sharing, and read out their key words. They should be:",
                        color = Lp.ink)
                    Words(words)
                    Text("Only let them in if every word matches. Check in person or on a call, not by message.",
                        color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                    if (mismatch) Warn("Don't let them in. Someone else may be using ${p.name}'s name. Ask whoever runs ${v.name}.")
                    else PillButton(label = "They don't match", icon = LpIcons.x,
                        onClick = { mismatch = true }, style = PillStyle.OUTLINED)
                    Advanced { Text(hex) }
                }
            })
    }
    // Someone just taken out of the share, and the passwords worth changing now.
    sm.removed?.let { r ->
        LpDialog(title = "${r.name} is out", onDismiss = { sm.removed = null },
            icon = LpIcons.shield,
            action = { PillButton(label = "Done", icon = LpIcons.check,
                onClick = { sm.removed = null }, style = PillStyle.POSITIVE) },
            body = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Text("${r.name} can't see this share any more.", color = Lp.ink)
                    if (r.couldSee.isEmpty()) Small("They could not see any passwords in it.")
                    else {
                        // With one item this reads "this one:", with three it reads "these 3:".
                        Text("Their devices may still hold what they saw before, so it is worth changing " +
                            if (r.couldSee.size == 1) "this one:" else "these ${r.couldSee.size}:", color = Lp.ink)
                        // Sorted by name, so the list order does not depend on how the items are
                        // stored.
                        for (i in r.couldSee.sortedBy { it.name })
                            // Clear the dialog before navigating, so it is not still showing over
                            // the item.
                            Row1(kindIcon(i.kind), Lp.amber, i.name, "Change it", false, onClick = {
                                sm.removed = null
                                m.go(Screen.EditItem(v.conn.id, i.id, i.kind))
                            })
                    }
                }
            })
    }
    if (stopping) ConfirmDialog(title = "Stop sharing?",
        body = "Everything in it is copied back into your own passwords first. Then everyone else loses it at once.",
        confirmLabel = "Stop sharing", onConfirm = { stopping = false; sm.stop(v, shareId) },
        onDismiss = { stopping = false })
    if (leaving) ConfirmDialog(title = "Leave this share?",
        body = "You stop seeing what ${sh.runnerName} shares. Your own passwords are not touched.",
        confirmLabel = "Leave", onConfirm = { leaving = false; sm.leave(v, shareId) },
        onDismiss = { leaving = false })
    if (renaming) {
        // Remembered inside the if, so each opening starts again from the current runner name.
        var name by remember { mutableStateOf(sh.runnerName) }
        LpDialog(title = "Your name", onDismiss = { renaming = false }, icon = LpIcons.edit,
            action = {
                PillButton(label = "Save", icon = LpIcons.check, style = PillStyle.POSITIVE,
                    onClick = {
                        if (name.isNotBlank()) {
                            renaming = false
                            sm.rename(v, shareId, name)
                        }
                    })
            },
            body = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    LpField("Your name", name, { name = it })
                    Small("People in this share see \"Run by $name\".")
                }
            })
    }
}
