/*
 * Compose screens for sharing a server's vault: a sharing home page, a page for one share, the
 * dialogs for adding people and folders, and a dialog that puts one vault item into a share. Every
 * screen reads and acts through the model's sharing object `sm`. `sm.of(v)` gives a view whose
 * shares, folders and items are recomputed when the server's items or `sm.tick` change. Dialogs
 * are driven by local flags, or by nullable holders that carry the person or folder being acted
 * on. An action button clears its flag before it calls into `sm`, so the dialog closes while the
 * work runs.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCheckbox
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.People
import org.zalvotix.vault.core.Person
import org.zalvotix.vault.core.SharedFolder
import org.zalvotix.vault.core.VaultItem
import kotlin.Pair

/** The words on one line, two spaces apart, in monospace. */
@Composable
internal fun Words(words: List<String>) {
    Text(
        words.joinToString("  "),
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.titleMedium,
        color = Lp.strong,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(vertical = 6.dp),
    )
}

/**
 * Collapsible section headed "Advanced": tapping the header toggles it,
 * and the content is shown only while it is open.
 */
@Composable
internal fun Advanced(content: @Composable ColumnScope.() -> Unit) {
    // Held with plain `remember`, so the section starts closed each time this call enters
    // composition. It does not survive leaving the screen.
    var open by remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { open = !open }
            .padding(vertical = 6.dp),
    ) {
        Text(
            "Advanced",
            style = MaterialTheme.typography.labelLarge,
            color = Lp.muted,
            modifier = Modifier.weight(1f),
        )
        // No content description is given, since the "Advanced" text beside it already labels the
        // row. The chevron points up while the section is open.
        Icon(
            if (open) LpIcons.chevronUp else LpIcons.chevronDown,
            null,
            tint = Lp.muted,
            modifier = Modifier.size(18.dp),
        )
    }
    // The content is composed only while the section is open. Anything it remembers is dropped
    // when the section closes and built again when it reopens.
    if (open) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/**
 * Faint small text, used throughout these screens for hints, counts and empty states.
 */
@Composable
internal fun Small(text: String) = Text(
    text,
    style = MaterialTheme.typography.bodySmall,
    color = Lp.faint,
)

// Draws one selectable row per option, with a checkbox and its label.
@Composable
private fun Ticks(options: List<Pair<String, String>>, picked: SnapshotStateList<String>) {
    // `picked` belongs to the caller and is changed in place, so the caller reads the selection
    // straight from it. Its order is the order in which boxes were ticked, not the order of
    // `options`.
    options.forEach { (id, label) ->
        val onTick: () -> Unit = remember(picked, id) {
            { if (picked.contains(id)) picked.remove(id) else picked.add(id) }
        }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onTick).padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `contains` is read from a snapshot list during composition, so each row redraws when
            // the list changes, whether the change came from a row click or from the checkbox.
            LpCheckbox(
                checked = picked.contains(id),
                onCheckedChange = remember(picked, id) { { v: Boolean -> if (v) picked.add(id) else picked.remove(id) } },
            )
            Spacer(Modifier.width(8.dp))
            Text(label, color = Lp.ink)
        }
    }
}

/**
 * The sharing home for one server: the shares the user runs, their key words, ways to join someone
 * else's share, and the dialogs for a new share and for joining by link.
 */
@Composable
fun SharingPage(m: VaultModel, v: ServerView) {
    val sm = m.sharing
    // The sharing view is rebuilt only when the vault object itself changes. The lists below come
    // from it.
    val sharing = remember(v.vault) { sm.of(v) }
    // `sm.tick` is a key here, so `sm` can force a fresh list after its own actions even when
    // `v.items` has not changed.
    val shares = remember(v.items, sm.tick) { sharing.shares() }
    // Any exception from reading the key words becomes null, and then the key-words card below is
    // not shown at all.
    val words = remember(v.items, sm.tick) { runCatching { sharing.myKeyWords() }.getOrNull() }
    val making = remember { mutableStateOf(false) }
    val joining = remember { mutableStateOf(false) }
    // Runs on entry and whenever the server id changes. If `noteForList` is set, the pending note
    // survives this one visit and the flag is cleared. Otherwise the old note is dropped. People
    // are then reloaded either way.
    LaunchedEffect(v.conn.id) { if (!sm.noteForList) sm.note = null; sm.noteForList = false; sm.loadPeople(v) }
    VaultPage("Sharing", v.name, LpIcons.users, { m.go(Screen.Server(v.conn.id)) }) {
        sm.note?.let { Note(it, LpIcons.infoCircle, Lp.amber) }
        VCard {
            IconTab("My shares", LpIcons.users)
            Small("A share is mine. I choose who reads it, which data goes to each of them, and where their word comes back into my library.")
            Spacer(Modifier.height(6.dp))
            // `shown` becomes true only if the loop ran, so the empty message appears exactly when
            // `shares` is empty.
            var shown = false
            for (share in shares) {
                MineShareRow(share) { m.go(ShareScreen(v.conn.id, share.id)) }
                shown = true
            }
            if (!shown) Small("Nothing shared with anyone yet.")
            Spacer(Modifier.height(8.dp))
            PillButton("Share with someone", LpIcons.plus, { making.value = true })
        }
        if (words != null) {
            // The card content is built from the word list and then invoked with itself as the
            // receiver.
            VCard { with(KeyWordsCardContent(words)) { invoke() } }
        }
        VCard {
            IconTab("Joining", LpIcons.link)
            Small("If someone shared with you, their server emailed you a link. Tap that link to join.")
            Spacer(Modifier.height(6.dp))
            PillButton("Join with a link", LpIcons.link, { joining.value = true })
            // `m.start` is set before navigating, so the add-server screen already sees the form
            // start mode.
            PillButton("Someone else's server can get me as a person", LpIcons.addressBook,
                { m.start = Start.Form; m.go(Screen.AddServer(false)) }, style = PillStyle.OUTLINED)
            // Reloads the people lists for this server.
            PillButton("Record their owned name", LpIcons.pen, { sm.loadPeople(v) }, style = PillStyle.OUTLINED)
        }
    }

    // The fields below are remembered inside this block, so they reset each time the dialog is
    // opened again.
    if (making.value) {
        // Saved name for this server, else a name derived from the login email unless it is the placeholder or a member address.
        var runner by remember {
            val me = sm.mine[v.conn.id] ?: v.conn.email
                .takeUnless { it.equals("vault@elberia.invalid", ignoreCase = true) || People.isMember(it) }
                ?.let { People.nameOf(it) } ?: ""
            // If there is no saved name and the email is excluded, this is empty. The button then
            // stays outlined and inactive until a name is typed.
            mutableStateOf(me)
        }
        var folder by remember { mutableStateOf("Shared") }
        // Both fields must hold something other than whitespace. The same flag drives the button's
        // style and whether its click does anything.
        val ok = runner.isNotBlank() && folder.isNotBlank()
        LpDialog("New share", { making.value = false }, {
            PillButton("Make share", LpIcons.check,
                { if (ok) { making.value = false
                    sm.create(v, runner, folder) { id -> m.go(ShareScreen(v.conn.id, id)) } } },
                style = if (ok) PillStyle.POSITIVE else PillStyle.OUTLINED)
        }, icon = LpIcons.users) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                LpField("Your name", runner, { runner = it }, placeholder = "For example Sam")
                Small("The people you share with see \"Run by $runner\".")
                LpField("First shared folder", folder, { folder = it }, placeholder = "For example Home")
            }
        }
    }

    if (joining.value) {
        var link by remember { mutableStateOf("") }
        LpDialog("Join with an email link", { joining.value = false }, {
            PillButton("Join", LpIcons.check, {
                // A blank link does nothing and the dialog stays open. Any other text is passed on
                // exactly as typed.
                if (link.isNotBlank()) { joining.value = false; sm.acceptLink(v, link) }
            }, style = PillStyle.POSITIVE)
        }, icon = LpIcons.link) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Small("On a server that sends email, an invitation comes as a link. Paste the whole link here.")
                LpField("Link", link, { link = it }, placeholder = "https://…")
            }
        }
    }
}

// One share: its people, its folders, and the menus and dialogs that act on them.
@Composable
fun SharePage(m: VaultModel, v: ServerView, shareId: String) {
    // `sm` is used for every action on the page, while `s` is the sharing view that the lists here
    // are read from.
    val sm = m.sharing
    val s = remember(v.vault) { sm.of(v) }
    // The share is looked up by id among the current shares, so it becomes null once the share is
    // stopped, left or removed.
    val sh = remember(v.items, sm.tick) { s.shares().firstOrNull { it.id == shareId } }
    // The share is gone: go back to the sharing screen.
    if (sh == null) { LaunchedEffect(Unit) { m.go(SharingScreen(v.conn.id)) }; return }

    // Recomputed with the same keys as the share, so the folder list changes after `sm` actions as
    // well.
    val folders = remember(v.items, sm.tick) { s.folders(shareId) }
    // Leaves out the person who runs the share and anyone with a negative status. The list is
    // empty until people have been loaded for this share.
    val people = (sm.people[shareId] ?: emptyList()).filter { !it.isRunner && it.status >= 0 }

    // These four are kept as State objects rather than delegated locals, because they are handed
    // to the slot composables below, which set them.
    val addingState = remember { mutableStateOf(false) }
    val personMenuState = remember { mutableStateOf<Person?>(null) }
    val folderMenuState = remember { mutableStateOf<SharedFolder?>(null) }
    val newFolderState = remember { mutableStateOf(false) }
    var adding by addingState
    var personMenu by personMenuState
    var removing by remember { mutableStateOf<Person?>(null) }
    var folderMenu by folderMenuState
    var folderEdit by remember { mutableStateOf<SharedFolder?>(null) }
    var newFolder by newFolderState
    var deletingFolder by remember { mutableStateOf<SharedFolder?>(null) }
    // Keyed on the share id and computed once per share. With exactly one folder it starts open,
    // for example `[A]` gives A's id. With no folders or with two or more, nothing starts open.
    // Later changes to the folders do not reset it.
    val openState = remember(shareId) { mutableStateOf(folders.singleOrNull()?.id) }
    var menu by remember { mutableStateOf(false) }
    var stopping by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }

    // Fetch the people of a share you run, if they are not loaded yet.
    LaunchedEffect(shareId) {
        // Runs only for the person who runs the share, and only when there is no entry for it yet.
        // An entry holding an empty list counts as loaded.
        if (sh.runByMe && sm.people[shareId] == null) sm.loadPeople(v)
    }

    VaultPage(sm.title(sh), "${sm.runBy(sh)} · ${v.name}",
        LpIcons.users, { m.go(SharingScreen(v.conn.id)) },
        { HeaderIconButton(LpIcons.moreH, "More for this share") { menu = true } },
        ) {
        // Only members who do not run the share see this card, and only while they are waiting to
        // be let in or a note is pending.
        if (!sh.runByMe && (sh.waiting || sm.note != null)) VCard {
            if (sh.waiting) Small("Waiting for ${sh.runnerName} to let you in.")
            SharePageWaitingSlot(sm, sh, s)
        }
        // Only the person running the share manages its people.
        if (sh.runByMe) VCard { SharePagePeopleSlot(sm, people, m, s, folders, v, shareId, personMenuState, addingState) }
        VCard { with(SharePageFolders(sh, folders, m, s, shareId, people, openState, v, folderMenuState, newFolderState)) { Content() } }
        VCard {
            // Counts use the filtered list, so the runner and people with a negative status are
            // not counted as people.
            Small("Run by ${sh.runnerName} · ${plural(people.size, "person", "people")} · ${plural(folders.size, "folder")}")
            with(SharePageDetails(sh, people, folders)) { Content() }
        }
    }

    // The share's own menu.
    if (menu) {
        // The runner can rename or stop the share, and a member can only leave it. Stopping and
        // leaving are disabled while the model is busy or the sharing view is not available.
        // Renaming is not gated.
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
    // `personMenu` holds the person the sheet is about. "Check key words" is offered only while
    // that person still needs the check.
    personMenu?.let { p ->
        OptionsSheet(onDismiss = { personMenu = null },
            title = p.name,
            subtitle = if (p.needsCheck) "Waiting for the key check" else "In this share",
            items = buildList {
                if (p.needsCheck) add(MenuItem(LpIcons.key, "Check key words",
                    "Let them in", onClick = { sm.startCheck(v, shareId, p) }))
                add(MenuItem(LpIcons.trash, "Take out of this share",
                    "Their access ends at once", danger = true,
                    enabled = !m.busy && s.available,
                    onClick = { removing = p }))
            })
    }
    // The holder is cleared before `remove` is called, so the confirm dialog closes as soon as the
    // removal starts.
    removing?.let { p ->
        ConfirmDialog(title = "Take ${p.name} out?",
            body = "${p.name} stops seeing everything in this share at once. Their own passwords are not touched.",
            confirmLabel = "Take out",
            onConfirm = { removing = null; sm.remove(v, shareId, p) },
            onDismiss = { removing = null })
    }
    // The subtitle counts the items in this folder of the share, for example "3 items".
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
    // Starts with the people who can already see this folder ticked, by member id. The confirm
    // callback receives the trimmed name and the ticked ids.
    folderEdit?.let { f ->
        FolderPeopleDialog("Who sees ${f.name}", "Save", f.name, people,
            people.filter { f.id in it.folders }.map { it.memberId },
            { folderEdit = null }) { name, ids ->
            folderEdit = null
            sm.setFolder(v, shareId, f.id, name, ids)
        }
    }
    if (newFolder) {
        // A new folder starts with every listed person ticked and an empty name.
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
            onConfirm = { deletingFolder = null; sm.deleteFolder(v, shareId, f.id) },
            onDismiss = { deletingFolder = null })
    }
    // Closes the dialog, then invites the typed name into the picked folders.
    if (adding) AddSomeoneDialog(v.name, folders, onDismiss = { adding = false },
        add = { name, ids -> adding = false; sm.invite(v, shareId, name, ids) })

    // Let someone in only once both sides read the same key words.
    sm.checking?.takeIf { sm.checkingShare == shareId }?.let { (p, words, hex) ->
        var mismatch by remember { mutableStateOf(false) }
        // Shown only when the pending check belongs to this share. It unpacks the person, the
        // words they should read out, and a hex form of the key. Dismissing clears `sm.checking`,
        // and `mismatch` is reset when the dialog leaves composition.
        LpDialog(title = "Check ${p.name}'s key words", onDismiss = { sm.checking = null },
            icon = LpIcons.key,
            buttons = { PillButton(label = "They match", icon = LpIcons.check,
                onClick = { sm.confirm(v) }, style = PillStyle.POSITIVE) },
            body = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text("Ask ${p.name} to open ElbeRia, then ${v.name}, then Sharing, and read out their key words. They should be:",
                        color = Lp.ink)
                    Words(words)
                    Text("Only let them in if every word matches. Check in person or on a call, not by message.",
                        color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                    // After "They don't match" is pressed, that button is replaced by this warning
                    // for as long as the dialog stays open.
                    if (mismatch) Warn("Don't let them in. Someone else may be using ${p.name}'s name. Ask whoever runs ${v.name}.")
                    else PillButton(label = "They don't match", icon = LpIcons.x,
                        onClick = { mismatch = true }, style = PillStyle.OUTLINED)
                    // The hex form of the key is shown only when the Advanced section is opened.
                    Advanced { Text(hex) }
                }
            })
    }
    // Someone just taken out of the share, and the passwords worth changing now.
    sm.removed?.let { r ->
        LpDialog(title = "${r.name} is out", onDismiss = { sm.removed = null },
            icon = LpIcons.shield,
            buttons = { PillButton(label = "Done", icon = LpIcons.check,
                onClick = { sm.removed = null }, style = PillStyle.POSITIVE) },
            body = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Text("${r.name} can't see this share any more.", color = Lp.ink)
                    // With nothing visible to them, no passwords are listed.
                    if (r.couldSee.isEmpty()) Small("They could not see any passwords in it.")
                    else {
                        // The wording follows the count: one item reads "this one:", and three
                        // read "these 3:".
                        Text("Their devices may still hold what they saw before, so it is worth changing " +
                            if (r.couldSee.size == 1) "this one:" else "these ${r.couldSee.size}:", color = Lp.ink)
                        // Items are listed by name. Tapping one clears the dialog and opens that
                        // item's edit screen.
                        for (i in r.couldSee.sortedBy { it.name })
                            Row1(kindIcon(i.kind), Lp.amber, i.name, "Change it", false, onClick = {
                                sm.removed = null
                                m.go(Screen.EditItem(v.conn.id, i.id, i.kind))
                            })
                    }
                }
            })
    }
    // Confirming clears the flag and then stops the share through `sm`.
    if (stopping) ConfirmDialog(title = "Stop sharing?",
        body = "Everything in it is copied back into your own passwords first. Then everyone else loses it at once.",
        confirmLabel = "Stop sharing", onConfirm = { stopping = false; sm.stop(v, shareId) },
        onDismiss = { stopping = false })
    // Confirming clears the flag and then leaves the share through `sm`.
    if (leaving) ConfirmDialog(title = "Leave this share?",
        body = "You stop seeing what ${sh.runnerName} shares. Your own passwords are not touched.",
        confirmLabel = "Leave", onConfirm = { leaving = false; sm.leave(v, shareId) },
        onDismiss = { leaving = false })
    if (renaming) {
        // The field starts from the current runner name each time the dialog opens.
        var name by remember { mutableStateOf(sh.runnerName) }
        LpDialog(title = "Your name", onDismiss = { renaming = false }, icon = LpIcons.edit,
            buttons = {
                PillButton(label = "Save", icon = LpIcons.check, style = PillStyle.POSITIVE,
                    onClick = {
                        if (name.isNotBlank()) {
                            renaming = false
                            // Only a non-blank name gets here, and it is passed untrimmed.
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

/**
 * Asks for a person's name and the folders they will see. Add hands the typed name and a copy of
 * the ticked folder ids to `add`. It does not close the dialog itself, so closing is left to the
 * caller's `add` or `onDismiss`.
 */
@Composable
fun AddSomeoneDialog(
    server: String,
    folders: List<SharedFolder>,
    onDismiss: () -> Unit,
    start: String = "",
    add: (String, List<String>) -> Unit,
) {
    // `start` is read only once, so later changes to the argument do not replace what has been
    // typed.
    var who by remember { mutableStateOf(start) }
    // The first folder is ticked by default.
    val picked = remember { mutableStateListOf<String>().apply {
        folders.firstOrNull()?.let { this.add(it.id) }
    } }
    // Both a name and at least one folder are needed. With no folders, nothing is ever ticked, so
    // Add never fires.
    val ok = who.isNotBlank() && picked.isNotEmpty()

    LpDialog(
        "Add someone",
        onDismiss,
        {
            PillButton(
                "Add",
                LpIcons.check,
                { if (ok) add(who, picked.toList()) },
                style = if (ok) PillStyle.POSITIVE else PillStyle.OUTLINED,
            )
        },
        icon = LpIcons.userPlus,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LpField("Their ZalvoTix name", who, { who = it }, placeholder = "For example alex")
            Small("They need to be a member of $server and to have opened ElbeRia once.")
            if (folders.isNotEmpty()) {
                Text("They see", color = Lp.ink, style = MaterialTheme.typography.labelLarge)
                Ticks(folders.map { it.id to it.name }, picked)
            } else Small("Make a shared folder first.")
        }
    }
}

// The folder people dialog: a name field, a checklist of the people
// who can see the folder, and confirm and dismiss actions.

@Composable
private fun FolderPeopleDialog(
    title: String,
    action: String,
    start: String,
    people: List<Person>,
    startPicked: List<String>,
    onDismiss: () -> Unit,
    confirm: (name: String, picked: List<String>) -> Unit,
) {
    // `start` and `startPicked` are read only on first composition. Later changes to the arguments
    // are ignored while the dialog is open.
    var name by remember { mutableStateOf(start) }
    val picked = remember { mutableStateListOf<String>().apply { addAll(startPicked) } }
    // Only a name is required. Saving with nobody ticked is allowed, and it leaves the folder
    // visible to the runner alone.
    val ok = name.isNotBlank()

    LpDialog(
        title = title,
        icon = LpIcons.folder,
        onDismiss = onDismiss,
        buttons = {
            PillButton(
                action,
                LpIcons.check,
                { if (ok) confirm(name.trim(), picked.toList()) },
                style = if (ok) PillStyle.POSITIVE
                        else PillStyle.OUTLINED,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LpField(
                "Folder name",
                name,
                { name = it },
                placeholder = "For example Home",
            )
            if (people.isEmpty()) {
                Small("No one else is in this share yet: only you see it for now.")
            } else {
                Text("Who sees it", color = Lp.ink,
                    style = MaterialTheme.typography.labelLarge)
                // Rows are keyed by member id, which matches the ids the callers pass in
                // `startPicked`.
                Ticks(people.map { it.memberId to it.name }, picked)
            }
        }
    }
}

// Share dialog for one vault item: picks the share, its folders and whether to move or copy.
@Composable
fun ShareItemDialog(m: VaultModel, v: ServerView, i: VaultItem, close: () -> Unit) {
    // `sm` carries out the sharing, while `s` supplies the shares and folders to pick from.
    val sm = m.sharing
    val s = remember(v.vault) { sm.of(v) }
    // Waiting shares are left out. What remains are shares the user runs, plus the share this item
    // already belongs to.
    val shares = remember(v.items, sm.tick) { s.shares().filter { !it.waiting && (it.runByMe || i.orgId == it.id) } }

    // A password already shared out: choose which shared folders carry it.
    if (i.orgId.isNotEmpty()) {
        // Uses the share that the item already belongs to.
        val folders = remember(v.items, sm.tick) { s.folders(i.orgId) }
        // Starts with the shared folders that currently hold the item.
        val picked = remember { mutableStateListOf<String>().apply { addAll(v.vault.foldersOfItem(i.id)) } }
        // Only the person running the share gets a Save button. Others see the ticks but cannot
        // save them.
        val runs = v.vault.runs(i.orgId)
        LpDialog("Shared folders of ${i.name}", close, {
            // Saving requires at least one folder. With none ticked, the click does nothing.
            if (runs) PillButton("Save", LpIcons.check, onClick = { if (picked.isNotEmpty()) { close(); sm.setItemFolders(v, i.id, picked.toList()) } }, style = PillStyle.POSITIVE)
        }, icon = LpIcons.users) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!runs) Small("Only whoever runs the share can move it to other shared folders.")
                Ticks(folders.map { it.id to it.name }, picked)
            }
        }
        return
    }

    // A non-null reason blocks sharing and is shown as the dialog's message.
    val why = s.cannotShare(i)
    if (why != null || shares.isEmpty()) {
        LpDialog("Share ${i.name}", close, {
            // With no reason given, the only blocker is having no share, so the button leads to
            // the Sharing page. Otherwise it just closes.
            PillButton(if (why == null) "Go to Sharing" else "OK", LpIcons.check, onClick = { close(); if (why == null) m.go(SharingScreen(v.conn.id)) }, style = PillStyle.POSITIVE)
        }, enableInteraction = true, icon = LpIcons.users) {
            Text(why ?: "You have no share on ${v.name} yet. Make one on the Sharing page first.", color = Lp.ink)
        }
        return
    }

    // `shares` is known to be non-empty here because of the early return above.
    var shareId by remember { mutableStateOf(shares.first().id) }
    // Recomputed when another share is chosen, so the folder list always belongs to `shareId`.
    val folders = remember(shareId, sm.tick) { s.folders(shareId) }
    // Reset on every switch of share. Choosing share B leaves only B's first folder ticked, or
    // nothing if B has no folders.
    val picked = remember(shareId) {
        mutableStateListOf<String>().apply { folders.firstOrNull()?.let { add(it.id) } }
    }
    // Move is the default, so the item leaves the user's own passwords unless Copy is chosen.
    var move by remember { mutableStateOf(true) }
    // Without a ticked folder the button is outlined and does nothing. This is also the case when
    // the chosen share has no folders.
    val ok = picked.isNotEmpty()
    LpDialog("Share ${i.name}", close, {
        PillButton(if (move) "Move in" else "Copy in", LpIcons.check, style = if (ok) PillStyle.POSITIVE else PillStyle.OUTLINED, onClick = {
            if (ok) { close(); sm.share(v, i, shareId, picked.toList(), move) }
        })
    }, icon = LpIcons.users) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Which share the item is going into, when there is more than one.
            if (shares.size > 1) {
                // These act as one choice: ticking selects that share, and unticking the current
                // one does nothing, so exactly one share stays chosen.
                shares.forEach { sh ->
                    Row(Modifier.fillMaxWidth().clickable { shareId = sh.id }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        LpCheckbox(shareId == sh.id, { if (it) shareId = sh.id })
                        Spacer(Modifier.width(8.dp))
                        Text(sm.title(sh), color = Lp.ink)
                    }
                }
            }
            Text("Into", color = Lp.ink, style = MaterialTheme.typography.labelLarge)
            if (folders.isEmpty()) Small("This share has no shared folder yet.")
            else Ticks(folders.map { it.id to it.name }, picked)
            // Move or copy.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The two chips are exclusive. The chosen one gets a check and the green colour,
                // and the other is faint.
                MetaChip("Move", LpIcons.check.takeIf { move }, if (move) Lp.green else Lp.faint, onClick = { move = true })
                MetaChip("Copy", LpIcons.check.takeIf { !move }, if (!move) Lp.green else Lp.faint, onClick = { move = false })
            }
            // The hint follows the current choice, and so does the label on the main button.
            Small(if (move) "It leaves your own passwords and is kept in the share." else "Yours stays as it is. The two copies then change separately.")
        }
    }
}
