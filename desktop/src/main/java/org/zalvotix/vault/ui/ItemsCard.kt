/*
 * Lists one server's items, filtered by local state (favourites or all, a type, search text) and
 * by the model's open folder. ItemsCard filters and sorts v.items into rows, then hands each row
 * to ItemRow. With it goes a copy callback that puts the value on the clipboard and sets a
 * four-second "Copied" message. ItemRow opens its item, or toggles it while the server is in
 * selection mode. Its sheet leads to open, edit, copy, share, select or delete.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.SmallIconButton
import org.zalvotix.vault.core.ItemText
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.VaultItem

/** A vault's items, by type and folder, with a search that [searchAsk] opens each time it changes. */
@Composable
fun ItemsCard(m: VaultModel, v: ServerView, searchAsk: Int) {
    // Filter and search state is keyed on the server id, so another server starts from all items,
    // no text and a closed search. The type starts from m.openType.
    val show = remember(v.conn.id) { mutableStateOf(Show.ALL) }
    val type = remember(v.conn.id) { mutableStateOf<ItemType?>(m.openType) }
    val menu = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf<String?>(null) }
    val copiedId = remember { mutableStateOf<String?>(null) }
    var query by remember(v.conn.id) { mutableStateOf("") }
    var searching by remember(v.conn.id) { mutableStateOf(false) }
    // Only a change in searchAsk opens the search, and the starting 0 leaves it closed. After the
    // user closes it, a parent reopens it by bumping the counter again.
    LaunchedEffect(searchAsk) { if (searchAsk > 0) searching = true }
    LaunchedEffect(copied.value) { if (copied.value != null) { delay(4000); copied.value = null } }
    // Folder names are read again only when the items or folderTick change.
    val folders = remember(v.items, v.folderTick) { v.vault.folders() }
    val all = v.items
    val q = query.trim().lowercase()
    // All four conditions must hold. The sort puts favourites first, then titles A to Z ignoring
    // case, so a favourite "Zed" comes before a plain "Alpha".
    val rows = all.filter {
        (show.value != Show.FAVOURITES || it.favorite) && (type.value == null || it.kind.type == type.value) &&
            (m.openFolder == null || it.folderId == m.openFolder) && (q.isEmpty() || itemMatches(v, it, q))
    }.sortedWith(compareBy({ !it.favorite }, { titleOf(v, it).lowercase() }))
    val label = when {
        show.value == Show.FAVOURITES -> "Favourites"
        else -> type.value?.typeTitle() ?: "All types"
    }

    VCard {
        CardTitle(LpIcons.key, "Your vault", null, titleAction = { ItemsCardChipContent(rows, copied, copiedId)() })
        EntryBox(true, Modifier.clickable { menu.value = true }) {
            ItemsCardEntryContent(all, all.count { it.favorite }, ItemText.counts(all), label, show, type, menu)(this)
        }
        // The chip shows the open folder's name, or "Folder" when the id is not in the map.
        // Tapping it clears the folder filter.
        m.openFolder?.let { id ->
            MetaChip("${folders[id] ?: "Folder"} · show all", LpIcons.folder, Lp.cyan, onClick = { m.openFolder = null })
        }
        if (searching) LpField("", query, { query = it }, placeholder = "Search this vault", icon = LpIcons.search,
            trailing = { SmallIconButton(LpIcons.x, "Close the search") { query = ""; searching = false } })
        if (rows.isEmpty()) Note(
            if (all.isEmpty()) "Nothing saved here yet. Add an item with +." else "Nothing here matches.",
            LpIcons.infoCircle, Lp.muted,
        )
        // Subtitles are worked out among the visible rows only, so two same-titled items are told
        // apart only when both pass the filter.
        val apart = apartOf(v, rows)
        rows.forEachIndexed { i, item ->
            ItemRow(m, v, item, i == 0, { what, copiedItem, value ->
                m.platform.copy(value); copied.value = "Copied the $what"; copiedId.value = copiedItem.id
            }, apart[item.id])
        }
    }
}

/** One item: a tap opens it, or picks it while picking; its "…" opens the row's menu. */
@Composable
fun ItemRow(m: VaultModel, v: ServerView, item: VaultItem, first: Boolean, copy: (String, VaultItem, String) -> Unit, apart: String?) {
    val menu = remember(item.id) { mutableStateOf(false) }
    var share by remember(item.id) { mutableStateOf(false) }
    var deleting by remember(item.id) { mutableStateOf(false) }
    val sel = v.selecting
    EntryBox(first, Modifier.clickable {
        if (sel) m.toggleSelected(v, item.id) else m.go(Screen.Item(v.conn.id, item.id))
    }) {
        BoxWithConstraints { ItemRowBoxContent(item, v.vault.isWaiting(item.id), apart, copy, sel, v, m, menu)(this) }
    }
    // Delete is greyed out for a shared item unless v.vault.runs is true for its orgId. Deleting
    // from this sheet leaves the user on the list.
    if (menu.value) OptionsSheet(titleOf(v, item), apart, listOf(
        MenuItem(LpIcons.eye, "Open") { m.go(Screen.Item(v.conn.id, item.id)) },
        MenuItem(LpIcons.edit, "Edit") { m.go(Screen.EditItem(v.conn.id, item.id, item.kind)) },
    ) + quickCopies(item).map { q -> MenuItem(q.icon, "Copy the ${q.label}") { copy(q.label, item, q.value) } } + listOf(
        MenuItem(LpIcons.users, "Share…", "With people on ${v.name}") { share = true },
        MenuItem(LpIcons.check, "Select", "Pick several to move or delete") { m.startSelect(v, item.id) },
        MenuItem(LpIcons.trash, "Delete…", enabled = item.orgId.isEmpty() || v.vault.runs(item.orgId), danger = true) { deleting = true },
    )) { menu.value = false }
    if (share) ShareItemDialog(m, v, item) { share = false }
    if (deleting) ConfirmDialog(
        "Delete ${titleOf(v, item)}?", "It is deleted on ${v.name} for good. Nothing is kept in a bin.", "Delete",
        onConfirm = { deleting = false; m.delete(v, item.id) }, onDismiss = { deleting = false },
    )
}
