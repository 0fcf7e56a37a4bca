/*
 * Fills a column with a key-icon title that explains the key words, and puts the word list beneath
 * it.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

/**
 * Shows the words it is given and changes no state.
 */
internal class KeyWordsCardContent(private val words: List<String>) {
    /**
     * As an operator extension on ColumnScope, it can only run inside a column, which stacks the
     * title above the words.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        CardTitle(
            LpIcons.key,
            "Your key words",
            subtitle = "When someone adds you to a share, they check these words" +
                " with you. Read them out when they ask."
        )
        Words(words)
    }
}
