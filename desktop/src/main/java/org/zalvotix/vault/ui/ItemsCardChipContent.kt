package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.vault.core.VaultItem

/**
 * Items card chip content helper.
 */
class ItemsCardChipContent(
    private val rows: List<VaultItem>,
    private val copied: MutableState<String?>,
    private val copiedId: MutableState<String?>
) {
    /** Shows the chip for the ids of all rows, labelled with their count. */
    @Composable
    operator fun invoke() {
        // toSet drops duplicate ids but the label counts rows, so two rows sharing an id show "2
        // items" for one id.
        itemsCardChip(copied, copiedId, rows.map { it.id }.toSet(), plural(rows.size, "item"))
    }
}
