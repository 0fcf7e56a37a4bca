package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCheckbox
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.VaultItem

// Share dialog for one vault item: picks the share, its folders and whether to move or copy.
@Composable
fun ShareItemDialog(m: VaultModel, v: ServerView, i: VaultItem, close: () -> Unit) {
    val sm = m.sharing
    val s = remember(v.vault) { sm.of(v) }
    // Only settled shares are offered: ones this user runs, or the one the item already belongs
    // to. The list is rebuilt when the items or the sharing tick change.
    val shares = remember(v.items, sm.tick) { s.shares().filter { !it.waiting && (it.runByMe || i.orgId == it.id) } }

    // A password already shared out: choose which shared folders carry it.
    if (i.orgId.isNotEmpty()) {
        val folders = remember(v.items, sm.tick) { s.folders(i.orgId) }
        // Seeded once from the folders the item is in now. With no key, the user's ticks survive
        // recomposition.
        val picked = remember { mutableStateListOf<String>().apply { addAll(v.vault.foldersOfItem(i.id)) } }
        val runs = v.vault.runs(i.orgId)
        LpDialog("Shared folders of ${i.name}", close, {
            // Only whoever runs the share gets a Save button. An empty pick is ignored, so the
            // item is never left in no folder.
            if (runs) PillButton("Save", LpIcons.Check, onClick = { if (picked.isNotEmpty()) { close(); sm.setItemFolders(v, i.id, picked.toList()) } }, style = PillStyle.POSITIVE)
        }, icon = LpIcons.Users) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!runs) Small("Only whoever runs the share can move it to other shared folders.")
                Ticks(folders.map { it.id to it.name }, picked)
            }
        }
        return
    }

    val why = s.cannotShare(i)
    if (why != null || shares.isEmpty()) {
        LpDialog("Share ${i.name}", close, {
            // When sharing is refused there is nowhere to go, so the button only closes. Otherwise
            // it leads to the Sharing page.
            PillButton(if (why == null) "Go to Sharing" else "OK", LpIcons.Check, onClick = { close(); if (why == null) m.go(SharingScreen(v.conn.id)) }, style = PillStyle.POSITIVE)
        }, enableInteraction = why == null, icon = LpIcons.Users) {
            Text(why ?: "You have no share on ${v.name} yet. Make one on the Sharing page first.", color = Lp.Ink)
        }
        return
    }

    // Safe because an empty share list returned above.
    var shareId by remember { mutableStateOf(shares.first().id) }
    val folders = remember(shareId, sm.tick) { s.folders(shareId) }
    // Keyed on shareId, so switching share resets the ticks to that share's first folder. The pick
    // is empty if the share has none.
    val picked = remember(shareId) {
        mutableStateListOf<String>().apply { folders.firstOrNull()?.let { add(it.id) } }
    }
    var move by remember { mutableStateOf(true) }
    val ok = picked.isNotEmpty()
    LpDialog("Share ${i.name}", close, {
        // With nothing picked the button turns outlined and a click does nothing.
        PillButton(if (move) "Move in" else "Copy in", LpIcons.Check, style = if (ok) PillStyle.POSITIVE else PillStyle.OUTLINED, onClick = {
            if (ok) { close(); sm.share(v, i, shareId, picked.toList(), move) }
        })
    }, icon = LpIcons.Users) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Which share the item is going into, when there is more than one.
            if (shares.size > 1) {
                shares.forEach { sh ->
                    Row(Modifier.fillMaxWidth().clickable { shareId = sh.id }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Unticking is ignored, so one share always stays chosen, like a radio
                        // button.
                        LpCheckbox(shareId == sh.id, { if (it) shareId = sh.id })
                        Spacer(Modifier.width(8.dp))
                        Text(sm.title(sh), color = Lp.Ink)
                    }
                }
            }
            Text("Into", color = Lp.Ink, style = MaterialTheme.typography.labelLarge)
            if (folders.isEmpty()) Small("This share has no shared folder yet.")
            else Ticks(folders.map { it.id to it.name }, picked)
            // Move or copy.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                MetaChip("Move", LpIcons.Check.takeIf { move }, if (move) Lp.Green else Lp.Faint, onClick = { move = true })
                MetaChip("Copy", LpIcons.Check.takeIf { !move }, if (!move) Lp.Green else Lp.Faint, onClick = { move = false })
            }
            Small(if (move) "It leaves your own passwords and is kept in the share." else "Yours stays as it is. The two copies then change separately.")
        }
    }
}
