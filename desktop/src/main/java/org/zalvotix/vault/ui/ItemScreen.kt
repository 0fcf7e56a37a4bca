/*
 * Shows one vault item, found by id in v.items, and falls back to its server's screen when that id
 * is gone. Copy, delete-confirm and share flags are local state. The card content gets setters for
 * the first two. Confirming a delete removes the item, then opens the server.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.LpIcons

/** One item with every field it keeps, to copy, share, edit or delete. */
@Composable
fun ItemScreen(m: VaultModel, v: ServerView, itemId: String) {
    val item = v.items.firstOrNull { it.id == itemId }
    // Gone, for example deleted elsewhere: back to its server.
    if (item == null) {
        // The jump runs in an effect rather than during composition, and the return stops the rest
        // from composing without an item.
        LaunchedEffect(Unit) { m.go(Screen.Server(v.conn.id)) }
        return
    }
    var copied by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }
    var share by remember { mutableStateOf(false) }
    // Keyed on the message, so each new text restarts the 4-second clear. Copying something with
    // the same text leaves the running timer alone.
    LaunchedEffect(copied) { if (copied != null) { delay(4000); copied = null } }

    VaultPage(titleOf(v, item), v.name, kindIcon(item.kind), onBack = { m.back() },
        trailing = { HeaderIconButton(LpIcons.users, "Share") { share = true } }) {
        VCard { ItemCardContent(item, v, m, copied, { copied = it }, { confirm = it }) }
    }
    if (share) ShareItemDialog(m, v, item) { share = false }
    if (confirm) ConfirmDialog(
        "Delete ${titleOf(v, item)}?", "It is deleted on ${v.name} for good. Nothing is kept in a bin.", "Delete",
        onConfirm = { confirm = false; m.delete(v, item.id); m.go(Screen.Server(v.conn.id)) },
        onDismiss = { confirm = false },
    )
}
