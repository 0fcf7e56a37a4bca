package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.VaultItem

/** one-tap copy target on a login row: the field's glyph, its label, and the
 *  value to copy. */
internal class QuickCopy(val icon: ImageVector, val label: String, val value: String) {
    /**
     * card fields get shorter names; any other label keeps its words with a capital first letter,
     * so "username" shows as "Username".
     */
    val short
        get() = when (label) {
            "card number" -> "Number"
            "security code" -> "Code"
            else -> label.replaceFirstChar { it.uppercase() }
        }
}

/** The values a row copies in one tap, by the item's type, the empty ones left out. */
internal fun quickCopies(item: VaultItem): List<QuickCopy> = when (item.kind.type) {
    ItemType.LOGIN -> listOf(QuickCopy(LpIcons.user, "username", item.username), QuickCopy(LpIcons.key, "password", item.secret))
    ItemType.PASSWORD -> listOf(QuickCopy(LpIcons.key, "password", item.secret), QuickCopy(LpIcons.user, "username", item.username))
    ItemType.CARD -> listOf(QuickCopy(LpIcons.file, "card number", item.d("number")), QuickCopy(LpIcons.lock, "security code", item.d("code")))
    ItemType.IDENTITY -> listOf(QuickCopy(LpIcons.user, "email", item.d("email")), QuickCopy(LpIcons.phone, "phone", item.d("phone")))
    ItemType.SSH_KEY -> listOf(QuickCopy(LpIcons.key, "public key", item.d("publicKey")))
    ItemType.NOTE -> emptyList()
}.filter { it.value.isNotEmpty() }

/** A quick copy as a full-width button, for narrow rows. */
@Composable
internal fun CopyButton(q: QuickCopy, modifier: Modifier, onClick: () -> Unit) =
    PillButton(q.short, q.icon, onClick, modifier, PillStyle.OUTLINED, small = true)
