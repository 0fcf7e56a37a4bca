package org.zalvotix.vault.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Input filters for the vault's text fields.
 */
object Typing {
    /**
     * Filter an edit. The caret is remapped to the length of the formatted text before the
     * caret, so it stays where the typist put it rather than jumping to the end.
     */
    fun step(before: TextFieldValue, next: TextFieldValue, format: (String) -> String): TextFieldValue {
        // Returning next as is keeps the selection and composition the field reported.
        if (next.text == before.text) return next          // caret/selection only: untouched
        val out = format(next.text)
        if (out == next.text) return next                  // unchanged by the filter: pass through verbatim
        // Caret position = length of the formatted text before it. With digits(4), "12a3" and the
        // caret after "a" give "12", so the caret sits between 2 and 3 in "123".
        val keptLen = format(next.text.substring(0, next.selection.end.coerceIn(0, next.text.length))).length
        // Any range selection collapses to a caret here, and the result never carries the
        // composition.
        return TextFieldValue(out, TextRange(keptLen.coerceAtMost(out.length)))
    }

    /** At most [max] digits, anything else dropped. */
    fun digits(max: Int): (String) -> String = { t -> t.filter { it.isDigit() }.take(max) }

    /** Whitespace removed, letters lowercased, optionally capped at [max]. */
    fun lowerNoSpaces(max: Int = Int.MAX_VALUE): (String) -> String = { t ->
        t.filterNot { it.isWhitespace() }.map { it.lowercaseChar() }.joinToString("").take(max)
    }

    /** Whitespace removed, letters uppercased, optionally capped at [max]. */
    fun upperNoSpaces(max: Int = Int.MAX_VALUE): (String) -> String = { t ->
        t.filterNot { it.isWhitespace() }.map { it.uppercaseChar() }.joinToString("").take(max)
    }
}
