package org.zalvotix.vault.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** one-tap copy target on a login row: the field's glyph, its label, and the
 *  value to copy. */
private class QuickCopy(val icon: ImageVector, val label: String, val value: String) {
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
