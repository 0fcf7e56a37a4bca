/*
 * Builds every window of the admin screens on one private Panel: a titled card inside a Compose
 * Dialog with a scrolling body and an optional button row. LpDialog adds buttons, LpSheet leaves
 * them out and always allows dismissal, ConfirmDialog fixes a Cancel and a danger-styled confirm,
 * and OptionsSheet lists MenuItem choices in a sheet. Whether a panel shows is up to the caller,
 * who stops composing it once onDismiss runs.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** A window over the page. With [dismissible] false only its own buttons close it. */
@Composable
private fun Panel(
    title: String,
    subtitle: String?,
    icon: ImageVector?,
    onDismiss: () -> Unit,
    dismissible: Boolean,
    buttons: (@Composable RowScope.() -> Unit)?,
    body: @Composable ColumnScope.() -> Unit,
) {
    // Back presses and taps outside reach onDismiss only when dismissible; otherwise they are
    // ignored and closing rests on the buttons' own callbacks.
    Dialog(onDismiss, DialogProperties(dismissOnBackPress = dismissible, dismissOnClickOutside = dismissible)) {
        val shape = RoundedCornerShape(20.dp)
        // Capped at 480dp wide, so on a wide screen the panel stays a readable card.
        Column(
            Modifier.widthIn(max = 480.dp).background(Skin.card, shape).border(1.dp, Skin.fieldEdge, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) IconBadge(icon, Lp.cyan, 36.dp)
                Column(Modifier.weight(1f)) {
                    Text(title, color = Lp.strong, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    if (!subtitle.isNullOrEmpty()) Text(subtitle, color = Lp.sub, fontSize = 13.sp)
                }
            }
            // Weight with fill false lets a long body shrink and scroll inside the window, keeping
            // the title and buttons in view, without stretching a short body.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Spacing.rowGap), content = body)
            // A null buttons lambda, as LpSheet passes, leaves the row out entirely.
            if (buttons != null) Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
                content = buttons,
            )
        }
    }
}

@Composable
fun LpDialog(
    title: String,
    onDismiss: () -> Unit,
    buttons: @Composable RowScope.() -> Unit = {},
    enableInteraction: Boolean = true,
    icon: ImageVector? = null,
    body: @Composable ColumnScope.() -> Unit,
) = Panel(title, null, icon, onDismiss, enableInteraction, buttons, body)

@Composable
fun LpSheet(title: String, subtitle: String?, onDismiss: () -> Unit, icon: ImageVector? = null, content: @Composable ColumnScope.() -> Unit) =
    Panel(title, subtitle, icon, onDismiss, true, null, content)

@Composable
fun ConfirmDialog(title: String, body: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) =
    LpDialog(title, onDismiss, {
        // Cancel only calls onDismiss, and the confirm button only calls onConfirm, so the
        // caller's onConfirm must also hide the dialog.
        PillButton("Cancel", LpIcons.x, onDismiss)
        PillButton(confirmLabel, LpIcons.check, onConfirm, style = PillStyle.DANGER)
    }, icon = LpIcons.alert) { Text(body, color = Lp.ink, fontSize = 14.sp) }

/** One choice of an [OptionsSheet]. */
class MenuItem(
    val icon: ImageVector?,
    title: String,
    subtitle: String? = null,
    val enabled: Boolean = true,
    val danger: Boolean = false,
    onClick: () -> Unit,
) {
    /**
     * The constructor takes title, subtitle and onClick but keeps them as text, line and go, the
     * names OptionsSheet reads.
     */
    val text = title
    val line = subtitle
    val go = onClick
}

/** The choices in a sheet; picking one closes the sheet, then runs it. */
@Composable
fun OptionsSheet(title: String, subtitle: String?, items: List<MenuItem>, onDismiss: () -> Unit) =
    LpSheet(title, subtitle, onDismiss) {
        for (o in items) {
            // A disabled item is faint even when marked danger; otherwise danger turns the icon
            // red.
            val tint = when { !o.enabled -> Lp.faint; o.danger -> Lp.red; else -> Lp.cyan }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = o.enabled) { onDismiss(); o.go() }.padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (o.icon != null) Icon(o.icon, null, Modifier.size(20.dp), tint = tint)
                Column(Modifier.weight(1f)) {
                    Text(o.text, color = if (!o.enabled) Lp.faint else if (o.danger) Lp.red else Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // The subtitle fades with the item but never turns red for danger.
                    if (o.line != null) Text(o.line, color = if (o.enabled) Lp.sub else Lp.faint, fontSize = 12.sp)
                }
            }
        }
    }
