package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.Skin

/**
 * A labelled single-line field. It shows a small caption above and passes whatever is typed
 * through [format] as it is entered.
 *
 * @param format     the cleaning rule applied to typed text.
 * @param grouped    how to *show* the cleaned value; defaults to showing it as typed.
 */
@Composable
fun TidyField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    format: (String) -> String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    grouped: VisualTransformation = VisualTransformation.None,
    leading: ImageVector? = null,
) {
    Column(modifier.fillMaxWidth()) {
        // A blank label drops both the caption and its 6dp gap, so the field sits flush at the
        // top.
        if (label.isNotBlank()) {
            Text(
                label,
                color = Lp.ink.copy(alpha = .9f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(6.dp))
        }

        // The widget's text IS the cleaned value. The cursor is the only thing it keeps of its
        // own: a plain String has no cursor, so without this the caret jumps to the end every
        // recompose. We keep the held selection only while the text matches the value passed
        // in — otherwise the value changed under us and the old cursor means nothing.
        var held by remember {
            // The first composition puts the caret at the end of the initial value, not at 0.
            mutableStateOf(TextFieldValue(value, TextRange(value.length)))
        }
        // The rebuilt value puts the caret at the end, for example after "4111" it sits at 4. It
        // is used only for this composition and is not written back, so held keeps the old value
        // until the next edit replaces it.
        val shown = if (held.text == value) held else TextFieldValue(value, TextRange(value.length))
        // onChange fires only when the cleaned text differs from the value passed in. Caret moves,
        // and edits that clean back to the same text, update only the held selection, so the
        // parent never recomposes for them.
        OutlinedTextField(
            value = shown,
            onValueChange = { typed ->
                val next = Typing.step(shown, typed, format)
                held = next
                if (next.text != value) onChange(next.text)
            },
            modifier = Modifier
                .semantics {
                    // Read the label, or the placeholder when there is no label.
                    contentDescription = if (label.isNotBlank()) label else placeholder
                }
                .fillMaxWidth(),
            placeholder = if (placeholder.isNotEmpty()) ({ Text(placeholder, color = Lp.muted) }) else null,
            leadingIcon = leading?.let {
                {
                    // The icon has no description because the field's own semantics already carry
                    // the label or the placeholder.
                    Icon(it, null, Modifier.size(20.dp), tint = Lp.cyan)
                }
            },
            visualTransformation = grouped,
            singleLine = true,
            shape = Skin.input,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Lp.ink,
                unfocusedTextColor = Lp.ink,
                errorTextColor = Lp.ink,
                focusedContainerColor = Skin.field,
                unfocusedContainerColor = Skin.field,
                errorContainerColor = Skin.field,
                cursorColor = Lp.cyan,
                errorCursorColor = Lp.red,
                focusedBorderColor = Lp.cyan,
                unfocusedBorderColor = Skin.fieldEdge,
                errorBorderColor = Lp.red,
                focusedPlaceholderColor = Lp.muted,
                unfocusedPlaceholderColor = Lp.muted,
            ),
        )
    }
}
