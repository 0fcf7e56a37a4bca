package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.SmallIconButton

/** One saved field in its box: its name, its value (hidden while [secret]) and a copy button. */
@Composable
fun FieldBox(label: String, value: String, secret: Boolean, mono: Boolean, onCopy: ((String) -> Unit)?, first: Boolean) {
    val shown = remember(value) { mutableStateOf(false) }
    EntryBox(first) { BoxWithConstraints { FieldBoxContent(secret, onCopy, value, mono, label, shown)(this) } }
}

/** A field box's name. */
@Composable
fun BoxName(label: String, modifier: Modifier = Modifier) =
    Text(label, modifier, color = Lp.faint, style = MaterialTheme.typography.labelMedium)

/** A field box's value: dots for a hidden secret; [below] when it has the whole width to itself. */
@Composable
fun BoxText(secret: Boolean, value: String, below: Boolean, style: TextStyle, shown: MutableState<Boolean>) {
    if (secret && !shown.value) Text("•".repeat(value.length.coerceIn(8, 16)), color = Lp.strong, style = style, maxLines = 1)
    else SelectionContainer(if (below) Modifier.fillMaxWidth() else Modifier) { Text(value, color = Lp.strong, style = style) }
}

/** A note's text in a field box. */
@Composable
fun NoteBox(label: String, text: String, first: Boolean) = EntryBox(first) {
    BoxName(label)
    SelectionContainer { Text(text, color = Lp.strong, style = MaterialTheme.typography.bodyMedium) }
}

/** A yes-or-no field in a field box. */
@Composable
fun YesNoBox(label: String, yes: Boolean, first: Boolean) = EntryBox(first) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BoxName(label, Modifier.weight(1f))
        MetaChip(if (yes) "Yes" else "No", if (yes) LpIcons.check else LpIcons.x, if (yes) Lp.green else Lp.muted)
    }
}

private class FieldBoxContent(
    val secret: Boolean,
    val copy: ((String) -> Unit)?,
    val value: String,
    val mono: Boolean,
    val label: String,
    val shown: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val baseStyle = MaterialTheme.typography.bodyMedium
        val style = if (mono) {
            baseStyle.copy(fontFamily = FontFamily.Monospace)
        } else {
            baseStyle
        }
        val buttons = (if (secret) 1 else 0) + (if (copy != null) 1 else 0)
        // Each button reserves 44dp, so two buttons take 88dp, turned into pixels at the current
        // density.
        val reservedPx = with(LocalDensity.current) { (buttons * 44).dp.roundToPx() }
        // Clamped so a box narrower than the buttons gives a zero width, not a negative one.
        val valueArea = (scope.constraints.maxWidth - reservedPx).coerceAtLeast(0)

        // A non-secret value without any whitespace that does not fit in the
        // width left beside the buttons is moved below the row.
        val wideValue = !secret && !value.any { it.isWhitespace() }
        // Secrets and values with whitespace stay in the row without a width check.
        val anchored = !wideValue || wordsFit(value, style, valueArea)

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    BoxName(label)
                    if (anchored) {
                        // Inside this branch the last flag is always false.
                        BoxText(secret, value, !anchored, style, shown)
                    }
                }
                if (secret) {
                    val eye = if (shown.value) LpIcons.eyeOff else LpIcons.eye
                    val showLabel = if (shown.value) {
                        "Hide $label"
                    } else {
                        "Show $label"
                    }
                    // Keyed on the state, so the state made for a changed value is the one flipped.
                    val toggle = remember(shown) { { shown.value = !shown.value } }
                    SmallIconButton(eye, showLabel, toggle)
                }
                copy?.let {
                    // Keyed on the callback and the value, so a changed value is never copied
                    // stale.
                    val onCopy = remember(it, value) { { it.invoke(value) } }
                    SmallIconButton(LpIcons.copy, "Copy $label", onCopy)
                }
            }

            // The value that does not fit beside the buttons is shown below the row.
            if (!anchored) {
                // Here the flag is always true, since this branch runs only when the value is not
                // anchored.
                BoxText(secret, value, !anchored, style, shown)
            }
        }
    }
}
