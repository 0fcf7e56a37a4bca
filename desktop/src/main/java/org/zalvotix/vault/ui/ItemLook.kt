package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.ItemText
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.VaultItem

/** Below this width an item row puts its copy buttons on a line of their own. */
val NARROW_ROW = 380.dp

val keyringIcon: ImageVector get() = LpIcons.key

/** The ids this server is known by, which never show as an item's title. */
private fun serverIds(v: ServerView) = setOfNotNull(v.conn.id, v.linkId, v.conn.linkId)

/** An item's title, the same on every screen. */
fun titleOf(v: ServerView, item: VaultItem): String = ItemText.title(item, serverIds(v))

/** Subtitles that tell same-titled items apart, by item id. */
fun apartOf(v: ServerView, items: List<VaultItem>): Map<String, String> = ItemText.apart(items, serverIds(v))

/** Whether an item answers a search; [q] is already trimmed and lowercased. */
fun itemMatches(v: ServerView, item: VaultItem, q: String): Boolean =
    titleOf(v, item).lowercase().contains(q) || item.name.lowercase().contains(q) ||
        item.username.lowercase().contains(q) || item.sites.any { it.lowercase().contains(q) }

/** "Logins", "SSH keys": a type as a menu title. */
fun ItemType.typeTitle(): String = many.replaceFirstChar { it.uppercase() }

/** Whether [text] fits on one line in [widthPx] pixels. */
@Composable
fun wordsFit(text: String, style: TextStyle, widthPx: Int): Boolean {
    val measurer = rememberTextMeasurer()
    return remember(text, style, widthPx) {
        measurer.measure(text, style, softWrap = false, maxLines = 1).size.width <= widthPx
    }
}
