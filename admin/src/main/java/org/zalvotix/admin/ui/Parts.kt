/*
 * Supplies the smaller themed pieces the screens are built from, all drawing their colours from Lp
 * and Skin, the 14 percent wash from iconBoxFill and gaps from Spacing.rowGap. IconBadge is reused
 * by CardTitle and StatusCard, and LoadingDot by busy pill buttons. None keeps state beyond
 * LoadingDot's animation; values and change callbacks come from the caller.
 */
package org.zalvotix.admin.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun IconBadge(icon: ImageVector, color: Color, size: Dp) {
    // Corners and icon scale with size: a 36dp badge gets 9dp corners and a 19.8dp icon.
    Box(Modifier.size(size).iconBoxFill(color, RoundedCornerShape(size / 4)), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(size * 0.55f), tint = color)
    }
}

@Composable
fun CardTitle(icon: ImageVector, title: String, subtitle: String? = null, titleAction: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(icon, Lp.cyan, 36.dp)
        // The weighted column takes the spare width, pushing titleAction to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = Lp.strong, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = Lp.sub, fontSize = 13.sp)
        }
        titleAction?.invoke()
    }
}

/** One entry of a card's list; all but the [first] sit a gap below the one before. */
@Composable
fun EntryBox(first: Boolean = false, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The gap padding comes before clip and background, so it stays outside the box; the caller's
    // modifier comes after the background and before the 12dp inner padding.
    Column(
        Modifier.padding(top = if (first) 0.dp else Spacing.rowGap).fillMaxWidth().clip(shape)
            .background(Skin.field, shape).then(modifier).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

@Composable
fun LoadingDot(color: Color = Lp.cyan) {
    // Opacity runs from 0.25 to 1 in 600 ms and back, a 1.2 second pulse repeating while the dot
    // is shown.
    val fade by rememberInfiniteTransition().animateFloat(0.25f, 1f, infiniteRepeatable(tween(600), RepeatMode.Reverse))
    Box(Modifier.size(10.dp).alpha(fade).background(color, CircleShape))
}

@Composable
fun ChipTray(itemSpacing: Dp, content: @Composable FlowRowScope.() -> Unit) {
    // The same spacing across and down keeps wrapped chips evenly spaced.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(itemSpacing),
        verticalArrangement = Arrangement.spacedBy(itemSpacing),
        content = content,
    )
}

@Composable
fun MetaChip(label: String, icon: ImageVector?, tint: Color = Lp.muted, onClick: (() -> Unit)? = null, iconSize: Dp = 14.dp) {
    val shape = RoundedCornerShape(50)
    Row(
        Modifier.clip(shape).iconBoxFill(tint, shape).border(1.dp, tint.copy(alpha = 0.4f), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(iconSize), tint = tint)
        Text(label, color = tint, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun StatusCard(tone: Tone, title: String, line: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit = {}) {
    val shape = RoundedCornerShape(16.dp)
    // The border takes the tone's colour at 60 percent opacity, while the badge below uses it in
    // full.
    Column(
        Modifier.fillMaxWidth().background(Skin.card, shape).border(1.dp, tone.color.copy(alpha = 0.6f), shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, tone.color, 36.dp)
            Column(Modifier.weight(1f)) {
                Text(title, color = Lp.strong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // An empty line shows nothing rather than an empty text row.
                if (line.isNotEmpty()) Text(line, color = Lp.sub, fontSize = 13.sp)
            }
        }
        // Extra content goes under the title row, inside the same card.
        content()
    }
}

@Composable
fun LpSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String? = null) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the spare width, pushing the switch to the end; without a label the
        // switch sits at the start.
        if (label != null) Text(label, Modifier.weight(1f), color = Lp.ink, fontSize = 14.sp)
        // On, the track and border turn green under a dark thumb; off, the track uses Skin.off,
        // matching disabled pills.
        Switch(
            checked, onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Skin.onFill, checkedTrackColor = Lp.green, checkedBorderColor = Lp.green,
                uncheckedThumbColor = Lp.muted, uncheckedTrackColor = Skin.off, uncheckedBorderColor = Skin.fieldEdge,
            ),
        )
    }
}

@Composable
fun LpCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Checkbox(
        checked, onCheckedChange,
        colors = CheckboxDefaults.colors(checkedColor = Lp.green, uncheckedColor = Lp.muted, checkmarkColor = Skin.onFill),
    )
}

@Composable
fun LpField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    hint: String? = null,
    icon: ImageVector? = null,
    trailing: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    password: Boolean = false,
) {
    // The label and hint sit outside the text field, so modifier applies only to the field itself.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (label.isNotEmpty()) Text(label, color = Lp.sub, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        OutlinedTextField(
            value, onValueChange, modifier.fillMaxWidth(),
            placeholder = if (placeholder.isNotEmpty()) ({ Text(placeholder, color = Lp.muted) }) else null,
            leadingIcon = icon?.let { { Icon(it, null, Modifier.size(20.dp), tint = Lp.cyan) } },
            trailingIcon = trailing,
            singleLine = singleLine,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
            shape = Skin.input,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Lp.ink, unfocusedTextColor = Lp.ink,
                focusedContainerColor = Skin.field, unfocusedContainerColor = Skin.field,
                cursorColor = Lp.cyan, focusedBorderColor = Lp.cyan, unfocusedBorderColor = Skin.fieldEdge,
            ),
        )
        // A null hint adds no line under the field.
        if (hint != null) Text(hint, color = Lp.faint, fontSize = 12.sp)
    }
}
