/*
 * Builds one server's page from a ServerView: header menu, selection bar, access and backup-copy
 * status, and dialogs for deleting or moving picked entries. ServerScreen owns the flags for those
 * dialogs and sheets. It passes the same state objects to the header row and to the body, so a
 * choice made in one shows in the other. ServerStatusCard turns each Access case into a card whose
 * buttons call back into the model. CopyStatus reports the copy's health or offers to keep one.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSheet
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.CopyHealth

/** One server's vault: its state, its items, and what can be done with it. */
@Composable
fun ServerScreen(m: VaultModel, v: ServerView) {
    // Plain remember, not keyed on the server id, so these flags keep their values if v changes
    // while this screen stays composed.
    val wipe = remember { mutableStateOf(false) }
    val searchAsk = remember { mutableStateOf(0) }
    val showDevices = remember { mutableStateOf(false) }
    val askDelete = remember { mutableStateOf(false) }
    val moveSel = remember { mutableStateOf(false) }
    val newFolderSel = remember { mutableStateOf(false) }
    val confirmStop = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    // Keyed on the server id. The result's dispose runs when the page leaves or another server is
    // shown, before the effect runs again.
    DisposableEffect(v.conn.id) { ServerScreenDisposeResult(m, v) }
    // Open, or holding a saved copy of its items while it can't be reached.
    val usable = v.access.let { it is Access.Opened || it is Access.Fixed || (it is Access.Unreachable && it.cached) }
    VaultPage(
        v.name, m.nameTag(v) ?: "Your vault", LpIcons.server, onBack = { m.openFolder = null; m.back() },
        // The page is never wide enough for Select and Refresh beside the title, so they live in the menu.
        trailing = {
            ServerScreenRowContent(usable, v, m, true, searchAsk, showDevices, v.conn.vaultCopy, menu, wipe, confirmStop)
        },
    ) {
        if (v.selecting) ServerSelectBar(m, v, askDelete, moveSel).Content()
        ServerScreenContent(v, m, usable, wipe, searchAsk, showDevices, askDelete, moveSel, newFolderSel, confirmStop)
    }
}

/** What stands between the user and the vault, and the state of its backup copy. */
@Composable
fun ServerStatusCard(m: VaultModel, v: ServerView) {
    // Read once per composition and passed to CopyStatus, so both status lines measure age from
    // the same moment.
    val now = System.currentTimeMillis()
    v.backLine?.let { Note(it, LpIcons.check, Lp.green) }
    when (val a = v.access) {
        null -> LoadingLine("Opening ${v.name}…", true)
        is Access.Opened -> if (a.viaCopy != null || a.offline) {
            val b = CopyText.banner(v.name, a.viaCopy, a.copyAt, now, m.deviceWord)
            StatusCard(if (b.old) Tone.WARN else Tone.PLAIN, b.title, b.line, LpIcons.cloud) {
                ButtonRow(listOf(Btn("Try again now", LpIcons.refresh) { m.retryUnreachable() }.spin(m, "Trying…")))
            }
        }
        is Access.Fixed -> Unit
        is Access.NeedsPassword -> VCard { TypePasswordCard(m, v, a) }
        is Access.NeedsCode -> VCard { TypeCodeCard(m, v, a) }
        is Access.Unreachable -> StatusCard(
            Tone.WARN, "Can't reach ${v.name}",
            if (a.cached) "Showing what was saved on ${m.deviceWord}. ElbeRia tries again by itself."
            else "Nothing of it is saved on ${m.deviceWord} yet. ElbeRia tries again by itself.",
            LpIcons.warn,
        ) {
            ButtonRow(listOf(Btn("Try again now", LpIcons.refresh) { m.retryUnreachable() }.spin(m, "Trying…")))
            AddressField(m, v, "If it moved, type its new address")
        }
        is Access.Problem -> StatusCard(Tone.WARN, "${v.name} won't open", a.message, LpIcons.warn) {
            ButtonRow(listOf(Btn("Type its password", LpIcons.key) { m.typeInstead(v) }))
        }
        // The command embeds the connection's account email exactly as stored.
        Access.NotInvited -> StatusCard(Tone.WARN, "Not invited yet", "${v.name} hasn't let this vault's account in.", LpIcons.userPlus) {
            Note("On the server, run: zalvotix app tool vaultwarden invite_someone 'email=${v.conn.email}', then refresh.",
                LpIcons.terminal, mono = true)
        }
        Access.WaitingForAccount -> StatusRow(
            Lp.amber, LpIcons.clock, "Waiting for its account",
            if (m.beingMade(v)) "The server is still making your vault." else "It opens once the server has made it.",
            spin = true, primary = true,
        )
        Access.NoPlace -> StatusCard(Tone.PLAIN, "No address on ${m.deviceWord}", "Type where ${v.name}'s vault is.", LpIcons.globe) {
            AddressField(m, v, "Address of its vault")
        }
    }
    CopyStatus(m, v, now)
}

/** The vault password, typed because the Keyring's no longer opens it. */
@Composable
private fun TypePasswordCard(m: VaultModel, v: ServerView, a: Access.NeedsPassword) {
    // Keyed on the server id, so the typed text resets when another server is shown. It is also
    // cleared after each try.
    var pw by remember(v.conn.id) { mutableStateOf("") }
    CardTitle(LpIcons.key, "Type ${v.name}'s vault password", "The Keyring doesn't hold the one it wants now.")
    a.onCopy?.let { Note(CopyText.copyBehind(it), LpIcons.cloud) }
    a.hint?.let { Note("Hint: $it", LpIcons.infoCircle) }
    if (a.attempts > 0) Warn("That isn't the vault password.")
    LpField("", pw, { pw = it }, placeholder = "Vault password", password = true)
    ButtonRow(listOf(Btn("Open", LpIcons.unlock, PillStyle.POSITIVE, pw.isNotEmpty()) {
        m.typePassword(v, pw); pw = ""
    }.spin(m, "Opening…")))
}

/** The sign-in code the account asks for. */
@Composable
private fun TypeCodeCard(m: VaultModel, v: ServerView, a: Access.NeedsCode) {
    var code by remember(v.conn.id) { mutableStateOf("") }
    CardTitle(LpIcons.key, "A code for ${v.name}", null)
    Note(CopyText.codeAsk(a.rejected, a.totp), LpIcons.infoCircle)
    // Only a TOTP request gets a field. Otherwise the user can only switch to typing the password
    // below.
    if (a.totp) {
        TidyField("", code, { code = it }, Typing.digits(8), placeholder = "123 456", grouped = GroupedText(3))
        // Send becomes enabled from six characters on.
        ButtonRow(listOf(Btn("Send the code", LpIcons.check, PillStyle.POSITIVE, code.length >= 6) {
            m.typeCode(v, code); code = ""
        }.spin(m, "Checking…")))
    }
    Row1(LpIcons.key, Lp.cyan, "Type its password instead", null, false, onClick = { m.typeInstead(v) })
}

/**
 * Takes a new address for the server. The button needs non-blank text. The text stays after a try
 * and resets only when the server id changes.
 */
@Composable
private fun AddressField(m: VaultModel, v: ServerView, placeholder: String) {
    var typed by remember(v.conn.id) { mutableStateOf("") }
    LpField("", typed, { typed = it }, placeholder = placeholder, icon = LpIcons.globe)
    ButtonRow(listOf(Btn("Try this address", LpIcons.search, enabled = typed.isNotBlank()) { m.typeAddress(v, typed) }.spin(m, "Trying…")))
}

/** The vault's read-only backup copy: how it is, or the offer to keep one. */
@Composable
private fun CopyStatus(m: VaultModel, v: ServerView, now: Long) {
    val kept = v.conn.vaultCopy
    val line = v.copyLine
    // A chip needs both a kept copy and a copy line, and CopyText.showChip decides whether it
    // shows.
    if (kept != null && line != null && CopyText.showChip(line)) {
        val w = CopyText.words(line, kept.backupName, v.name, now, m.vpnUp(v))
        if (CopyText.chipTone(line) == Tone.WARN) StatusCard(Tone.WARN, w.title, w.line ?: "", LpIcons.cloud) {
            // Only these three health values offer to set the copy up again; other warnings show
            // text only. The button is disabled while v.copyBusy.
            if (line.health == CopyHealth.WRONG_CERTIFICATE || line.health == CopyHealth.REFUSED || line.health == CopyHealth.FAILING) {
                ButtonRow(listOf(Btn("Set the copy up again", LpIcons.refresh, enabled = !v.copyBusy) { m.setCopyUpAgain(v) }
                    .busy(v.copyBusy, "Setting up…")))
            }
        } else Note(w.title, LpIcons.cloud, Lp.green)
    } else if (kept == null && v.copyOffer == "possible" && v.viaCopy == null) {
        // The offer appears only with no kept copy, copyOffer equal to "possible", and the vault
        // not currently read through a copy.
        StatusCard(Tone.PLAIN, "Keep a backup copy", CopyText.offerLine(v.name, m.backupLabel), LpIcons.cloud) {
            ButtonRow(listOf(Btn("Keep a copy", LpIcons.cloud, PillStyle.POSITIVE, !v.copyBusy) { m.keepCopy(v) }
                .busy(v.copyBusy, "Setting up…")))
        }
    }
    // Any copy message shows below, whichever branch ran.
    v.copyMessage?.let { Warn(it) }
}

/** While picking entries: how many, all or none, and what to do with them. */
@Composable
fun SelectBar(m: VaultModel, v: ServerView, onDelete: () -> Unit, onMove: () -> Unit) = VCard {
    val ids = v.items.map { it.id }
    // Example: 3 items with 3 picked reads "None", and a tap unpicks all. With no items at all the
    // button reads "All".
    val all = ids.isNotEmpty() && v.selected.size >= ids.size
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (v.selected.isEmpty()) "Tap entries to pick them" else "${plural(v.selected.size, "entry", "entries")} picked",
            Modifier.weight(1f), color = Lp.strong, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
        PillButton(if (all) "None" else "All", LpIcons.check, { m.setSelected(v, ids, !all) }, small = true, style = PillStyle.OUTLINED)
    }
    // Move and Delete stay disabled with nothing picked or while the model is busy.
    val some = v.selected.isNotEmpty() && !m.busy
    ButtonRow(listOf(
        Btn("Move", LpIcons.folder, PillStyle.PRIMARY, some, onMove),
        Btn("Delete", LpIcons.trash, PillStyle.DANGER, some, onDelete),
    ))
}

/** Asks before deleting the picked entries; ZalvoTix's own stay unless asked for. */
@Composable
fun DeleteSelectedAsk(m: VaultModel, v: ServerView, onDismiss: () -> Unit) {
    var made by remember { mutableStateOf(false) }
    val picked = v.items.filter { it.id in v.selected }
    val appMade = picked.count { it.kind.isServerItem }
    val shared = picked.count { it.orgId.isNotEmpty() }
    // Shared entries are never counted, and app-made ones only with the switch on. Example: 5
    // picked, 1 shared and 2 app-made gives 2, or 4 with the switch on.
    val count = picked.size - shared - if (made) 0 else appMade
    LpDialog("Delete ${plural(count, "entry", "entries")}?", onDismiss, {
        PillButton("Cancel", LpIcons.x, onDismiss)
        // The dialog closes before the delete starts. Delete is disabled when the count is 0.
        PillButton("Delete", LpIcons.trash, { onDismiss(); m.deleteSelected(v, made) }, style = PillStyle.DANGER, enabled = count > 0)
    }, icon = LpIcons.trash) {
        Text("They are deleted on ${v.name} for good. Nothing is kept in a bin.", color = Lp.ink)
        if (shared > 0) Note("${plural(shared, "shared entry", "shared entries")} stay: only whoever runs the share can delete them.", LpIcons.users)
        // The switch appears only when some picked entry has kind.isServerItem.
        if (appMade > 0) LpSwitch(made, { made = it }, label = "Also delete ${plural(appMade, "entry", "entries")} ZalvoTix made")
    }
}

/** Where the picked entries go: a folder, no folder, or a new one. */
@Composable
fun MoveSelectedSheet(model: VaultModel, v: ServerView, onDismiss: () -> Unit, onMakeFolder: () -> Unit) {
    // Folders are sorted by name ignoring case and re-read only when the items or folderTick
    // change.
    val folders = remember(v.items, v.folderTick) { v.vault.folders().entries.sortedBy { it.value.lowercase() } }
    LpSheet("Move to a folder", plural(v.selected.size, "entry", "entries"), onDismiss, LpIcons.folder) {
        // An empty id moves the entries out of any folder. Like the folder rows, this row closes
        // the sheet before moving.
        Row1(LpIcons.list, Lp.muted, "No folder", null, true, onClick = { onDismiss(); model.moveSelected(v, "") })
        folders.forEach { (id, name) -> Row1(LpIcons.folder, Lp.cyan, name, null, false, onClick = { onDismiss(); model.moveSelected(v, id) }) }
        // This row does not close the sheet; onMakeFolder decides what follows.
        Row1(LpIcons.plus, Lp.cyan, "New folder", "Make one and move them there", false, onClick = onMakeFolder)
    }
}
