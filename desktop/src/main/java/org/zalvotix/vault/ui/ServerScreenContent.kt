package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.CopyTone

/**
 * The body of the vault screen (ServerScreen): the status rows, the item and device cards, and the
 * dialogs shown over them.
 */
@Composable
internal fun ColumnScope.ServerScreenContent(
    view: ServerView,
    model: VaultModel,
    usable: Boolean,
    wipeState: MutableState<Boolean>,
    searchAskState: MutableState<Int>,
    showDevicesState: MutableState<Boolean>,
    askDeleteState: MutableState<Boolean>,
    moveSelState: MutableState<Boolean>,
    newFolderSelState: MutableState<Boolean>,
    confirmStopState: MutableState<Boolean>,
) {
    // Load the copy offers and check the copy status, then re-check every minute while the copy is
    // green and every ten seconds otherwise. The loop ends once the model is inline, or with the screen.
    // Keyed on the connection id, so opening another server cancels this loop and starts a new one
    // for it.
    LaunchedEffect(view.conn.id) {
        model.loadCopyOffers()
        model.serverView(view.conn.id)?.let { model.checkCopy(it) }
        while (!model.inline) {
            // The view is read again from the model on each pass, so the interval follows the
            // latest copy tone rather than the one captured at launch.
            val cur = model.serverView(view.conn.id)
            val intervalMs = if (cur?.copyLine?.tone == CopyTone.GREEN) 60_000L else 10_000L
            delay(intervalMs)
            // If the model no longer has this server's view, the check is skipped but the loop
            // keeps going.
            model.serverView(view.conn.id)?.let { model.checkCopy(it) }
        }
    }
    ServerStatusCard(model, view)
    // The wipe progress row is hidden while the delete-everything sheet is open.
    view.wipeLine?.takeIf { !wipeState.value }?.let { StatusRow(Lp.cyan, LpIcons.trash, it, "Please keep ElbeRia open.", true) }
    // For fixed access the note is never shown.
    view.note?.let { if (view.access !is Access.Fixed) Note(it, LpIcons.infoCircle) }
    if (usable && view.unreadable > 0) {
        val msg = if (view.unreadable == 1) "1 item couldn't be opened." else "${view.unreadable} items couldn't be opened."
        Note(msg, LpIcons.infoCircle)
    }
    if (usable) {
        ItemsCard(model, view, searchAskState.value)
        if (showDevicesState.value) {
            DevicesCards(model, view)
            MachinesCard(model, view)
        }
    }
    if (wipeState.value) DeleteEverythingSheet(model, view) { wipeState.value = false }
    if (askDeleteState.value) DeleteSelectedAsk(model, view) { askDeleteState.value = false }
    // Choosing to make a folder closes this sheet before the name dialog opens, so only one is
    // shown at a time.
    if (moveSelState.value) MoveSelectedSheet(
        model = model,
        v = view,
        onDismiss = { moveSelState.value = false },
        onMakeFolder = {
            moveSelState.value = false
            newFolderSelState.value = true
        },
    )
    if (newFolderSelState.value) {
        FolderNameDialog(
            title = "New folder",
            action = "Make folder",
            start = "",
            onDismiss = { newFolderSelState.value = false },
            confirm = { name ->
                newFolderSelState.value = false
                model.createFolder(view, name) { f -> model.moveSelected(view, f) }
            },
        )
    }
    // Confirm before stopping the backup copy.
    if (confirmStopState.value) {
        ConfirmDialog(
            title = "Stop keeping a backup copy of ${view.name}?",
            body = "The backup copy on ${model.backupLabel} is deleted. Your vault " +
                    "on ${view.name} is not touched.",
            confirmLabel = "Stop",
            onConfirm = { confirmStopState.value = false; model.stopCopy(view) },
            onDismiss = { confirmStopState.value = false },
        )
    }
}
