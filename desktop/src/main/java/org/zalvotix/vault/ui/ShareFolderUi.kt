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
import androidx.compose.runtime.key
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
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.FolderShared
import org.zalvotix.vault.core.People

/**
 * Sharing a folder.
 *
 * Put a folder, and everything in it, into a shared folder, and then choose
 * who sees it.
 */

/** The dialogs for sharing a folder: choosing, progress, failure and the result. */
@Composable
fun ShareFolderDialogs(m: VaultModel) {
    val sm = m.sharing

    sm.folderAsk?.let { (server, folderId) ->
        m.serverView(server)?.let {
            // Keyed by server and folder so the picked share, the name and the unticked people
            // start afresh for each folder asked about.
            key(server, folderId) {
                ShareFolderDialog(m, it, folderId) {
                    sm.folderAsk = null
                }
            }
        }
    }

    // While the folder is being moved there is only a progress line to show.
    sm.folderMoving?.let { title ->
        LpDialog(title = "Sharing the folder", onDismiss = {}, buttons = {}, false, LpIcons.users) {
            LoadingLine(title, true)
        }
    }

    sm.folderFailed?.let { message ->
        LpDialog(
            title = "The folder wasn't shared",
            onDismiss = { sm.folderFailed = null },
            buttons = {
                PillButton(
                    label = "OK", icon = LpIcons.check,
                    onClick = { sm.folderFailed = null }, style = PillStyle.POSITIVE,
                )
            },
            false,
            icon = LpIcons.alert,
        ) { Text(message, color = Lp.ink) }
    }

    sm.folderDone?.let { (server, r) ->
        m.serverView(server)?.let { FolderSharedDialog(m, it, r) }
    }
}

/** One line the user can pick: what it is called, and whether it is picked. */
@Composable
private fun Pick(label: String, on: Boolean, toggle: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable(onClick = toggle).padding(vertical = 2.dp),
    ) {
        // The checkbox and the whole row both flip the same pick; the checkbox's own value is
        // ignored.
        LpCheckbox(on, onCheckedChange = { toggle() })
        Spacer(Modifier.width(8.dp))
        Text(label, color = Lp.ink)
    }
}

/** A note under a line of the dialog, said plainly. */
@Composable
private fun Line(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
}

/**
 * Put a folder, and everything in it, into a shared folder, and then say who.
 *
 * Only shares run by you that are not waiting are offered.
 */
@Composable
fun ShareFolderDialog(m: VaultModel, v: ServerView, folderId: String, close: () -> Unit) {
    val sm = m.sharing
    val s = remember(v.vault) { sm.of(v) }
    // If the folder is no longer in the vault, the dialog draws nothing.
    val name = remember(v.items, v.folderTick) { v.vault.folders()[folderId] } ?: return

    val shares = remember(v.items, sm.tick) { s.shares().filter { it.runByMe && !it.waiting } }
    // Starts on the first offered share. A null pick means a new share. Not keyed, so it is not
    // reset when the list of shares changes.
    var picked by remember { mutableStateOf(shares.firstOrNull()?.id) }
    // The name you go by in a new share: the one remembered for this server,
    // else the name the server's account is known by, else nothing.
    val remembered = sm.mine[v.conn.id]
    // Keyed on the remembered name, so anything typed is replaced when that name changes.
    var runner by remember(remembered) {
        // The account's address is skipped when it is the placeholder vault address or a member
        // address.
        mutableStateOf(remembered ?: v.conn.email
            .takeIf { !it.equals("vault@elberia.invalid", true) && !People.isMember(it) }
            ?.let { People.nameOf(it) } ?: "")
    }

    val items = remember(v.items, v.folderTick) { s.inOwnFolder(folderId) }
    // What actually moves: entries that would stay behind are not counted.
    val going = items.count { s.staysBehind(it, picked.orEmpty()) == null }
    val staying = items.size - going

    // A shared folder of the same name already in the picked share.
    val there = remember(picked, v.items, sm.tick) {
        // Names match after trimming and ignoring case, so " Work" matches "work".
        picked?.let { s.folders(it) }.orEmpty().firstOrNull {
            it.name.trim().equals(name.trim(), ignoreCase = true)
        }
    }
    val people = (picked?.let { sm.people[it] } ?: emptyList())
        .filter { !it.isRunner && it.status >= 0 }
    // Keyed on the pick, so people unticked for one share are not carried to another.
    val unseen = remember(picked) { mutableStateListOf<String>() }

    // The button always shows, but it only acts when this holds. A new share also needs a name
    // that is not blank.
    val ok = going > 0 && s.available && !m.busy &&
        (picked != null || runner.isNotBlank())

    LpDialog(
        title = "Share $name",
        onDismiss = close,
        buttons = {
            PillButton(
                label = "Move ${plural(going, "item")}", icon = LpIcons.check,
                onClick = {
                    if (ok)
                        sm.shareFolder(v, folderId, picked,
                            runner, people.map { it.memberId }.filter { it !in unseen })
                },
                style = if (ok) PillStyle.POSITIVE else PillStyle.OUTLINED,
            )
        },
        icon = LpIcons.users,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no shares to offer, the pick stays null and only the name field shows.
            if (shares.isNotEmpty()) {
                Text("Into", color = Lp.ink, style = MaterialTheme.typography.labelLarge)
                shares.forEach { sh ->
                    Pick(sm.title(sh), picked == sh.id) { picked = sh.id }
                }
                Pick("A new share", picked == null) { picked = null }
            }

            when {
                // A new share needs the name you go by in it.
                picked == null -> LpField(
                    value = runner, onValueChange = { runner = it },
                    label = "Your name", placeholder = "For example Sam",
                )
                // The folder joins one that is already in the share, so no one
                // is offered.
                there != null ->
                    Line("They join the shared folder ${there.name} that is already there.")
                people.isNotEmpty() -> {
                    Text("Who sees it", color = Lp.ink,
                        style = MaterialTheme.typography.labelLarge)
                    people.forEach { p ->
                        Pick(p.name, p.memberId !in unseen) {
                            // remove gives false when the id was not there, so one tap flips it
                            // either way.
                            if (!unseen.remove(p.memberId)) unseen.add(p.memberId)
                        }
                    }
                }
            }

            Line("${plural(going, "item")} ${if (going == 1) "moves" else "move"} out of your own " +
                "passwords into the shared folder $name.")
            if (staying > 0)
                Line("${plural(staying, "item")} can't be shared and " +
                    "${if (staying == 1) "stays" else "stay"} in your folder.")
            if (!s.available)
                Warn("Sharing needs ${v.name} itself. Try again when it answers.")
        }
    }
}

/**
 * What moved, and what did not.
 */
@Composable
private fun FolderSharedDialog(m: VaultModel, v: ServerView, r: FolderShared) {
    val sm = m.sharing
    val share = remember(v.items, sm.tick) { sm.of(v).shares().firstOrNull { it.id == r.shareId } }
    // Whether no one but the runner is in the share yet.
    val alone = sm.people[r.shareId]?.none { !it.isRunner && it.status >= 0 } ?: false
    // Both entries that moved and entries that were already in the share count as having gone in.
    val into = r.moved + r.added
    LpDialog(
        title = when {
            // Checked first, so a result with nothing left behind is "Folder shared" even when
            // nothing went in.
            r.stayed.isEmpty() -> "Folder shared"
            into == 0 -> "Nothing moved"
            else -> "Not everything moved"
        },
        onDismiss = { sm.folderDone = null },
        buttons = {
            PillButton("Done", LpIcons.check, { sm.folderDone = null }, style = PillStyle.POSITIVE)
        },
        false,
        icon = LpIcons.users,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (r.moved > 0)
                Text(
                    "${plural(r.moved, "item")} moved into ${r.name}" +
                        (if (alone) "" else share?.let { " \u00b7 ${sm.title(it)}" }.orEmpty()) + ".",
                    color = Lp.ink,
                )
            if (r.added > 0)
                Text(
                    "${plural(r.added, "item")} already in this share " +
                        "${if (r.added == 1) "is" else "are"} in ${r.name} too.",
                    color = Lp.ink,
                )

            if (r.stayed.isNotEmpty()) {
                Text("Still in your folder:", color = Lp.ink)
                r.stayed.forEach { (item, why) ->
                    Row1(kindIcon(item.kind), Lp.amber, item.name, why, false)
                }
                // Only a server that stopped answering is worth trying again.
                if (r.stayed.any { (_, why) -> why == "The server stopped answering." })
                    Line("Share the folder again to move the rest.")
            }

            if (into > 0 && alone)
                Line("No one else is in this share yet.")

            // Where the folder went, whether part of it moved or the whole of
            // it was already there.
            if (share != null && into > 0) {
                PillButton(
                    label = if (alone) "Add someone" else "Open the share",
                    icon = if (alone) LpIcons.userPlus else LpIcons.users,
                    onClick = {
                        sm.folderDone = null
                        m.go(ShareScreen(v.conn.id, r.shareId))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.PRIMARY,
                )
            }
        }
    }
}
