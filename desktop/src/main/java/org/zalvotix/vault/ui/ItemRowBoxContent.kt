/*
 * Renders one vault item as a row inside a box, reading the box's width to choose between two
 * layouts. The header holds an optional selection check, an icon tile, the title with a favourite
 * star, and action buttons. Below it come status text, chips and, when the box is narrow, a row of
 * wide copy buttons. Every copy action goes through the copy callback with a label, the item and
 * the value. The more button only sets menuState to true and leaves opening the menu to whoever
 * observes that state.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.SmallIconButton
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/**
 * Nothing is computed when the object is built; each value is read only when invoke composes the
 * row, so a new instance is needed to show changed inputs.
 */
internal class ItemRowBoxContent(
    private val item: VaultItem,
    private val waiting: Boolean,
    private val apart: String?,
    private val copy: (String, VaultItem, String) -> Unit,
    private val sel: Boolean,
    private val view: ServerView,
    private val model: VaultModel,
    private val menuState: MutableState<Boolean>,
) {
    /**
     * Takes the enclosing BoxWithConstraintsScope, so it must be called from inside a
     * BoxWithConstraints, whose maxWidth drives the layout choice.
     */
    @Composable
    operator fun invoke(box: BoxWithConstraintsScope) {
        val narrow = box.maxWidth < NARROW_ROW
        // At most two quick copies are shown, and the same list feeds both the inline buttons and
        // the narrow row, so both layouts offer the same actions.
        val copies = quickCopies(item).take(2)

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In selection mode the round check reflects whether this item's id is currently
                // in view.selected.
                if (sel) {
                    RoundCheck(item.id in view.selected)
                }

                // Logins show the icon of their first site, when one is known.
                val siteIcon = if (item.kind == Kind.LOGIN) item.sites.firstOrNull()?.let { u -> model.siteIcons.icon(view.conn, u) } else null
                // The kind icon is the fallback for non-logins, logins with no sites, and logins
                // whose icon lookup returns null.
                IconTile {
                    if (siteIcon != null) {
                        Image(
                            bitmap = siteIcon,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                        )
                    } else {
                        Icon(
                            imageVector = kindIcon(item.kind),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                }
                // Weight 1 gives this row all leftover width; fill = false on the title lets a
                // short title keep the star right beside it instead of at the far edge.
                Row(
                    Modifier.weight(1.0f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = titleOf(view, item),
                        modifier = Modifier.weight(1.0f, fill = false),
                        color = Lp.strong,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (item.favorite) {
                        Icon(
                            imageVector = LpIcons.star,
                            contentDescription = "Favourite",
                            tint = Lp.amber,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
                // Copy and more buttons are left out entirely while selecting.
                if (!sel) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // On narrow rows the copy buttons move to their own row below.
                        if (!narrow) {
                            for (q in copies) {
                                SmallIconButton(
                                    q.icon,
                                    "Copy the ${q.label}",
                                    { copy(q.label, item, q.value) },
                                )
                            }
                        }
                        SmallIconButton(
                            LpIcons.moreH,
                            "More for ${titleOf(view, item)}",
                            { menuState.value = true },
                        )
                    }
                }
            }
            // With waiting true and apart "x" this gives "Waiting to save · x"; with waiting false
            // and apart null it is empty, and the line is skipped.
            val under = listOfNotNull(if (waiting) "Waiting to save" else null, apart).joinToString(" · ")
            if (under.isNotEmpty()) {
                OneLine(
                    under,
                    MaterialTheme.typography.bodySmall,
                    Lp.faint,
                    Modifier.fillMaxWidth(),
                )
            }
            if (item.retired) {
                MetaChip("No longer used", null, Lp.cyan, iconSize = 20.dp)
            }
            // The chip passes its own code value c to copy, labelled as a one-time code.
            if (item.kind == Kind.LOGIN && item.totp.isNotEmpty()) {
                CodeChip(item.totp, { c -> copy("one-time code", item, c) })
            }
            // The wide copy row needs all three: a narrow box, no selection mode and at least one
            // quick copy.
            if (narrow && !sel && copies.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (q in copies) {
                        // Equal weights split the width evenly, so two copies take half each and a
                        // single copy fills the row.
                        CopyButton(q, Modifier.weight(1.0f), { copy(q.label, item, q.value) })
                    }
                }
            }
        }
    }
}
