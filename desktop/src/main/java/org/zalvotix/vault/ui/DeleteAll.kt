package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSheet
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

// Deletes every entry on the server, for good; nothing is kept in a bin.
//
// It deletes two classes of entry, and the default is only one of them. The
// entries ZalvoTix made (server keys and passwords) are only included when
// asked for, because the ZalvoTix app can no longer find them afterwards.
//
// The user must type DELETE or the server name before the button is enabled,
// and while the deletion runs the sheet asks to keep ElbeRia open.
@Composable
internal fun DeleteEverythingSheet(m: VaultModel, v: ServerView, close: () -> Unit) {

    var includeAppItems by remember { mutableStateOf(false) }
    var includeFolders by remember { mutableStateOf(true) }
    var confirm by remember { mutableStateOf("") }
    var started by remember { mutableStateOf(false) }

    // A result from an earlier run may still be on the ServerView, so it must
    // never be misread as "done" before this one has started.
    LaunchedEffect(Unit) { v.wipeResult = null }

    val items = v.items
    // folders() is read again only when items or folderTick change, so the folder count can lag
    // until one of them does.
    val folders = remember(items, v.folderTick) { v.vault.folders().size }
    val yours = items.count { !it.kind.isServerItem }
    val appMade = items.count { it.kind.isServerItem }
    // With 5 of yours and 2 that ZalvoTix made, this is 5, or 7 with the switch on.
    val deletingCount = yours + if (includeAppItems) appMade else 0
    val running = v.wipeLine != null
    // Finished means this sheet started a run and wipeLine is null again. A run started before the
    // sheet opened never counts as finished.
    val finished = started && !running
    // DELETE must match exactly after trimming, but the server name ignores case, so " Home " arms
    // for a server named home.
    val armed = confirm.trim() == "DELETE" || confirm.trim().equals(v.name, ignoreCase = true)

    LpSheet(
        "Delete everything", v.name,
        onDismiss = { if (!running) close() },
        icon = LpIcons.trash,
    ) {
        if (!started) {
            Note(
                "This deletes ${deletingCount.plural("entry", "entries")}" +
                    (if (includeFolders) " and ${folders.plural("folder")}" else "") +
                    " on ${v.name}, for good. It can't be undone and nothing is kept in a bin.",
                LpIcons.alert, Lp.red, bold = true)
            if (appMade > 0 && !includeAppItems) {
                Note(
                    "${appMade.plural("entry", "entries")} that ZalvoTix made for ${v.name} stay.",
                    LpIcons.infoCircle)
            }

            Row1(LpIcons.key, Lp.cyan, "Also delete entries ZalvoTix made", "Server keys and passwords. The ZalvoTix app will no longer find them.",
                false, onClick = { includeAppItems = !includeAppItems }) {
                Toggle(includeAppItems) { includeAppItems = it }
            }

            Row1(LpIcons.folder, Lp.cyan, "Delete folders too", "Folders are removed with their entries.",
                false, onClick = { includeFolders = !includeFolders }) {
                Toggle(includeFolders) { includeFolders = it }
            }

            LpField("", confirm, { confirm = it },
                placeholder = "Type DELETE or ${v.name}")

            // Typing the word is not enough: something must be selected to delete. With 0 entries
            // and folders switched off the button stays disabled, while 3 folders with folders
            // switched on enables it.
            val canProceed = armed && (deletingCount + if (includeFolders) folders else 0) > 0
            PillButton(
                "Delete everything", LpIcons.trash,
                onClick = { started = true; m.deleteEverything(v, includeAppItems, includeFolders) },
                enabled = canProceed, busy = m.busy, busyLabel = "Deleting…",
                modifier = Modifier.fillMaxWidth(), style = PillStyle.DANGER)
            PillButton("Cancel", LpIcons.x, close, modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY)
        } else {
            // Results starting "Stopped" or "Can't" show amber. Any other result, or none, shows
            // green.
            val colour = if (!finished) Lp.cyan
                else if (v.wipeResult?.startsWith("Stopped") == true
                    || v.wipeResult?.startsWith("Can't") == true) Lp.amber else Lp.green
            StatusRow(
                colour,
                if (finished) LpIcons.check else LpIcons.trash,
                if (finished) v.wipeResult ?: "Done." else v.wipeLine ?: "Deleting…",
                subtitle = if (finished) null else "Please keep ElbeRia open.",
                spin = !finished)
            if (finished) {
                PillButton("Close", LpIcons.check, close, modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY)
            }
        }
    }
}
