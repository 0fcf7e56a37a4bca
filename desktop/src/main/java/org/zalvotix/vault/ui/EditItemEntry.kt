/*
 * Renders the editor for one custom field of an item form and writes each change straight back
 * into form.fields at the given index. Each edit replaces that entry with a copy of the passed
 * field with one property changed, so field must be the entry currently at index. Removal drops
 * the entry and shifts the later ones down. The field type decides which value controls follow the
 * shared name input.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Spacing
import org.zalvotix.vault.core.CustomField

/**
 * A single custom field inside the editing list. The field name is always editable;
 * below it the display follows the field type (0 text, 1 hidden, 2 boolean, 3 linked):
 * a Yes/No switch and a removal action for a boolean field, an informational note and
 * a removal action for a linked field, and an editable value, a shown/hidden toggle
 * and a removal action for a text or hidden field.
 */
@Composable
fun ColumnScope.EditItemEntry(
    field: CustomField,
    form: ItemForm,
    index: Int,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the name changes here; the copy keeps the type and value of field as passed in.
        LpField(
            label = "Field name",
            value = field.name,
            onValueChange = { form.fields[index] = field.copy(name = it) },
            placeholder = "For example Region",
        )
        // Any type other than 2 or 3, unknown numbers included, falls to the text/hidden branch.
        when (field.type) {
            // Boolean field
            2 -> {
                // Case and surrounding spaces are ignored, so " TRUE " counts as Yes, and any
                // other value, empty included, counts as No. Clicking always writes lowercase
                // "true" or "false", so " TRUE " becomes "false" after one click.
                val on = field.value.trim().equals("true", ignoreCase = true)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PillButton(
                        label = if (on) "Yes" else "No",
                        icon = if (on) LpIcons.check else LpIcons.x,
                        onClick = { form.fields[index] = field.copy(value = if (on) "false" else "true") },
                        modifier = Modifier.weight(1f),
                        style = if (on) PillStyle.POSITIVE else PillStyle.PRIMARY,
                    )
                    // removeAt shifts every later field down by one index.
                    PillButton(
                        label = "Remove",
                        icon = LpIcons.trash,
                        onClick = { form.fields.removeAt(index) },
                        modifier = Modifier.weight(1f),
                        style = PillStyle.DANGER,
                    )
                }
            }
            // Linked field
            3 -> {
                // A linked field's value is neither shown nor editable, so only the name above and
                // removal can change this entry.
                Note(
                    text = "This field points at another field of the item. It is kept as it is.",
                    icon = LpIcons.infoCircle,
                )
                ButtonRow(
                    listOf(Btn("Remove", LpIcons.trash, PillStyle.DANGER) { form.fields.removeAt(index) }),
                )
            }
            else -> {
                // Type 1 masks the input as a password, but the stored string is the same either
                // way.
                LpField(
                    label = "Value",
                    value = field.value,
                    onValueChange = { form.fields[index] = field.copy(value = it) },
                    password = field.type == 1,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Flips the type only between 0 and 1 and leaves the value untouched. An
                    // unknown type such as 5 shows "Shown" and becomes 1 on click.
                    PillButton(
                        label = if (field.type == 1) "Hidden" else "Shown",
                        icon = if (field.type == 1) LpIcons.eyeOff else LpIcons.eye,
                        onClick = {
                            val next = if (field.type == 1) 0 else 1
                            form.fields[index] = field.copy(type = next)
                        },
                        modifier = Modifier.weight(1f),
                        style = PillStyle.PRIMARY,
                    )
                    PillButton(
                        label = "Remove",
                        icon = LpIcons.trash,
                        onClick = { form.fields.removeAt(index) },
                        modifier = Modifier.weight(1f),
                        style = PillStyle.DANGER,
                    )
                }
            }
        }
    }
}
