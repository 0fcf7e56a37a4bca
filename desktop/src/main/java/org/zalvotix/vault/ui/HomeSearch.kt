/*
 * Builds two home-screen composables: a card that searches every server's items at once, and a
 * grip handle for moving a server up or down. SearchAllCard reads the query from VaultModel and
 * keeps it there. It recomputes matches on each recomposition and groups them under each server's
 * name. Row copy actions go through copyValue, which hands the text to the platform and sets a
 * short-lived confirmation label that replaces the result count in the header. ServerMoveHandle
 * only reports a direction through onMove, -1 for up and 1 for down, and leaves the reordering to
 * the caller.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.SmallIconButton
import org.zalvotix.vault.core.VaultItem

/** Search every server at once. Hits are grouped under the server they came from. */
@Composable
fun SearchAllCard(m: VaultModel) {
    // Holds the confirmation label. The effect is keyed on its value, so each new label restarts a
    // 2200 ms timer that clears it. Setting the same label again does not restart the timer.
    val copied = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(copied.value) { if (copied.value != null) { delay(2200); copied.value = null } }
    val focus = remember { FocusRequester() }
    // Runs once when the card enters composition. Any exception thrown by requestFocus is
    // swallowed, so a failed focus request leaves the card usable.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // The query is trimmed and lowercased before matching, so "  Foo " matches like "foo". A blank
    // query yields no groups at all.
    val q = m.searchQuery.trim().lowercase()
    // Within each server, favorites come first because false sorts before true, then items sort by
    // title ignoring case. A favorite "b" lists before a plain "a". Servers with no matches are
    // dropped.
    val hits = if (q.isEmpty()) emptyList() else m.servers.map { v ->
        v to v.items.filter { itemMatches(v, it, q) }
            .sortedWith(compareBy({ !it.favorite }, { titleOf(v, it).lowercase() }))
    }.filter { it.second.isNotEmpty() }
    // The total across all groups feeds the count chip.
    val total = hits.sumOf { it.second.size }

    VCard {
        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            IconBadge(LpIcons.search, Lp.cyan, 40.dp)
            Text("Search everything", color = Lp.strong, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // A pending copy confirmation takes precedence over the count. With a blank query and
            // nothing copied, no chip is shown.
            when {
                copied.value != null -> MetaChip(copied.value!!, LpIcons.check, Lp.green)
                q.isNotEmpty() -> MetaChip(plural(total, "item"), LpIcons.key, if (total == 0) Lp.faint else Lp.green)
            }
        }
        // The clear button depends on the untrimmed query, so a whitespace-only query still shows
        // it.
        LpField("", m.searchQuery, { m.searchQuery = it }, Modifier.focusRequester(focus),
            placeholder = "Search every server's items", icon = LpIcons.search,
            trailing = if (m.searchQuery.isNotEmpty()) ({ SmallIconButton(LpIcons.x, "Clear the search") { m.searchQuery = "" } }) else null)
        // The message quotes the trimmed text as typed, not the lowercased form used for matching.
        if (q.isNotEmpty() && hits.isEmpty()) Note("Nothing on any server matches \u201c${m.searchQuery.trim()}\u201d. Try another word.", LpIcons.search)
        for ((v, list) in hits) {
            GroupTitle(m.fullName(v), list.size)
            val apart = apartOf(v, list)
            // Only the first row of each server group gets true for the n == 0 flag.
            list.forEachIndexed { n, item ->
                ItemRow(m, v, item, n == 0, { what, i, value -> copyValue(m, copied, what, i, value) }, apart[item.id])
            }
        }
    }
}

/** A grip that opens a "Move up"/"Move down" menu when tapped, and offers the same moves
 *  as accessibility custom actions. */
@Composable
fun ServerMoveHandle(canUp: Boolean, canDown: Boolean, onMove: (Int) -> Unit) {
    val menu = remember { mutableStateOf(false) }
    Box(Modifier.width(28.dp).height(40.dp).clip(RoundedCornerShape(10.dp))
        .semantics {
            contentDescription = "Move"
            // Only the allowed directions are exposed. With both flags false, the list is empty.
            // Each action returns true to report that it was handled.
            customActions = buildList {
                if (canUp) add(CustomAccessibilityAction("Move up") { onMove(-1); true })
                if (canDown) add(CustomAccessibilityAction("Move down") { onMove(1); true })
            }
        }
        .clickable(role = Role.Button) { menu.value = true },
        contentAlignment = Alignment.Center) {
        Icon(LpIcons.grip, null, Modifier.size(20.dp), Lp.faint)
        // The sheet always lists both moves and disables the ones that aren't allowed. Its dismiss
        // callback resets the menu state.
        if (menu.value) OptionsSheet("Move", null, listOf(
            MenuItem(LpIcons.chevronUp, "Move up", enabled = canUp) { onMove(-1) },
            MenuItem(LpIcons.chevronDown, "Move down", enabled = canDown) { onMove(1) },
        )) { menu.value = false }
    }
}

/**
 * For example, what = "password" copies the value and shows "Copied the password" in the header
 * chip until the timer clears it.
 */
private fun copyValue(m: VaultModel, copied: MutableState<String?>,
                      what: String, i: VaultItem, value: String) {
    m.platform.copy(value); copied.value = "Copied the $what"
}
