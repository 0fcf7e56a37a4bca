package org.zalvotix.vault.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows the text in groups of [size] characters split by [sep]. The text itself has no separators.
 */
class GroupedText(private val size: Int, private val sep: Char = ' ') : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val shown = buildString {
            raw.forEachIndexed { i, c ->
                if (i > 0 && i % size == 0) append(sep)
                append(c)
            }
        }

        return TransformedText(AnnotatedString(shown), mapping(raw.length, shown.length))
    }

    /** Maps positions between the original and the shown text, in both directions. */
    fun mapping(length: Int, shown: Int) = object : OffsetMapping {
        // With size 4, offset 4 stays 4, before the separator, and offset 5 becomes 6.
        override fun originalToTransformed(offset: Int): Int =
            (offset + if (offset > 0) (offset - 1) / size else 0).coerceIn(0, shown)

        // Each group and its separator span size+1 shown characters, so with size 4, shown 6 maps
        // back to 5.
        override fun transformedToOriginal(offset: Int): Int =
            (offset - offset / (size + 1)).coerceIn(0, length)
    }

    override fun equals(other: Any?): Boolean = other is GroupedText && other.size == size && other.sep == sep
    override fun hashCode(): Int = size * 31 + sep.code
}
