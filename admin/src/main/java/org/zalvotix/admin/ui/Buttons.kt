/*
 * Draws the app's pill-shaped buttons and small word buttons. A caller builds Btn values, may mark
 * one busy, and ButtonRow turns each into a PillButton, whose colours come from colours() and
 * whose busy state swaps the icon for a LoadingDot and blocks clicks. SmallIconButton and
 * InfoButton both go through WordButton, which shows a short word beside the icon and puts the
 * full description into accessibility semantics.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One button of a [ButtonRow]; [busy] marks it working, [spin], with [busyLabel] for its word. */
class Btn(
    val label: String,
    val icon: ImageVector? = null,
    val style: PillStyle = PillStyle.SECONDARY,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
) {
    /**
     * Set only through busy(), so a Btn is built first and marked afterwards.
     */
    var spin = false
        private set
    var busyLabel: String? = null
        private set

    /**
     * Returns the same Btn, so it chains onto the constructor, e.g. Btn("Save", onClick =
     * save).busy(saving, "Saving"); with a null label the button keeps showing label while busy.
     */
    fun busy(on: Boolean, label: String? = null): Btn = apply { spin = on; busyLabel = label }
}

@Composable
fun ButtonRow(buttons: List<Btn>) {
    // FlowRow moves buttons onto a new line when the row is too narrow, and each line is pushed to
    // the end edge.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
    ) {
        for (b in buttons) PillButton(b.label, b.icon, b.onClick, style = b.style, enabled = b.enabled, busy = b.spin, busyLabel = b.busyLabel)
    }
}

/** Fill, text and edge of a pill: a disabled one is grey whatever its style. */
private fun colours(style: PillStyle, on: Boolean): Triple<Color, Color, Color?> = when {
    // Checked first, so a disabled or busy pill is grey in every style; SECONDARY has no branch of
    // its own and takes the final field look.
    !on -> Triple(Skin.off, Lp.muted, null)
    style == PillStyle.PRIMARY -> Triple(Lp.cyan, Skin.onFill, null)
    style == PillStyle.POSITIVE -> Triple(Lp.green, Skin.onFill, null)
    style == PillStyle.DANGER -> Triple(Lp.red, Skin.onFill, null)
    style == PillStyle.WARN -> Triple(Lp.amber, Skin.onFill, null)
    style == PillStyle.OUTLINED -> Triple(Color.Transparent, Lp.cyan, Lp.cyan)
    else -> Triple(Skin.field, Lp.ink, Skin.fieldEdge)
}

@Composable
fun PillButton(
    label: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: PillStyle = PillStyle.SECONDARY,
    enabled: Boolean = true,
    busy: Boolean = false,
    busyLabel: String? = null,
    small: Boolean = false,
    fillWidth: Boolean = false,
) {
    // Busy counts as off for both colour and clicks, so a working button can't be pressed a second
    // time.
    val (fill, ink, edge) = colours(style, enabled && !busy)
    // 50 is a percentage of the smaller side, which rounds each end into a half circle.
    val shape = RoundedCornerShape(50)
    Row(
        (if (fillWidth) modifier.fillMaxWidth() else modifier)
            .clip(shape)
            .background(fill, shape)
            .then(if (edge != null) Modifier.border(BorderStroke(1.dp, edge), shape) else Modifier)
            .clickable(enabled = enabled && !busy, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (small) 12.dp else 16.dp, vertical = if (small) 6.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While busy the dot replaces the icon, and the text becomes busyLabel, or label when that
        // is null.
        if (busy) LoadingDot(ink)
        else if (icon != null) Icon(icon, null, Modifier.size(if (small) 14.dp else 18.dp), tint = ink)
        Text(
            if (busy) busyLabel ?: label else label, color = ink, fontSize = if (small) 12.sp else 14.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
    }
}

/** A small button: its shape and, since the shape alone says nothing, the first word of [contentDescription]. */
@Composable
fun SmallIconButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) =
    WordButton(icon, contentDescription.substringBefore(' '), contentDescription, onClick)

/**
 * The icon has no description of its own; the semantics line gives the whole row the full
 * description while the visible word stays short. SmallIconButton passes the first word, so "Copy
 * key" shows "Copy", and a description without a space shows whole.
 */
@Composable
private fun WordButton(icon: ImageVector, word: String, description: String, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description }
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = Lp.cyan)
        Text(word, color = Lp.cyan, fontSize = 12.sp)
    }
}

/** An "Info" button that opens [text] under [title]. */
@Composable
fun InfoButton(title: String, text: String) {
    // Remembered across recompositions, so the dialog stays open until OK or a dismissal sets it
    // back to false.
    var open by remember { mutableStateOf(false) }
    WordButton(LpIcons.infoCircle, "Info", "About $title") { open = true }
    if (open) LpDialog(title, { open = false }, { PillButton("OK", LpIcons.check, { open = false }, style = PillStyle.PRIMARY) },
        icon = LpIcons.infoCircle) { Text(text, color = Lp.ink) }
}
