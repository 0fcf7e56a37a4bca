/*
 * Holds the shared look: text and accent colours in Lp, surface colours and the field shape in
 * Skin, the row gap, and the tone and pill style choices. LibreAdminTheme feeds these into a dark
 * Material colour scheme so Material parts match the hand-styled ones, and NebulaBackground paints
 * the page colour behind content.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The app's colours, for a dark page: every text colour reads on the page, card and field colours of [Skin]. */
object Lp {
    val strong = Color(0xFFFFFFFF)
    val ink = Color(0xFFE6EDF5)
    val text = Color(0xFFD5DEE9)
    val sub = Color(0xFFAEB9C7)
    val muted = Color(0xFF9DAABB)
    val faint = Color(0xFF8794A6)
    val cyan = Color(0xFF4FC3F7)
    val green = Color(0xFF4ADE80)
    val red = Color(0xFFF87171)
    val amber = Color(0xFFFBBF24)
    val orange = Color(0xFFFB923C)
}

/**
 * Members marked internal can be read only inside this module.
 */
object Skin {
    internal val page = Color(0xFF0D1420)
    internal val card = Color(0xFF162030)
    val field = Color(0xFF1C2838)
    val fieldEdge = Color(0xFF3A4A60)
    /** A switched-off or disabled control. */
    internal val off = Color(0xFF243144)
    /** Text on a filled colour (a primary, positive, danger or warn pill). */
    internal val onFill = Color(0xFF0B1220)
    val input = RoundedCornerShape(12.dp)
}

object Spacing {
    val rowGap = 8.dp
}

/**
 * Each tone carries the accent a status card uses for its border and badge.
 */
enum class Tone(internal val color: Color) { GOOD(Lp.green), PLAIN(Lp.cyan), WARN(Lp.amber) }

enum class PillStyle { PRIMARY, SECONDARY, POSITIVE, DANGER, WARN, OUTLINED }

enum class RingKind { PORTAL }

/** Which backdrop the app asked for; [NebulaBackground] is a plain page whatever the kind. */
object Backdrop {
    /**
     * Set and read freely across the app; NebulaBackground does not read it.
     */
    var kind: RingKind? = null
}

/**
 * Paints the colour at 14 percent opacity, a faint wash behind an icon or chip drawn in that
 * colour.
 */
fun Modifier.iconBoxFill(color: Color, shape: Shape): Modifier = background(color.copy(alpha = 0.14f), shape)

@Composable
fun LibreAdminTheme(content: @Composable () -> Unit) {
    val scheme = darkColorScheme(
        primary = Lp.cyan, onPrimary = Skin.onFill, secondary = Lp.green, onSecondary = Skin.onFill,
        error = Lp.red, onError = Skin.onFill, background = Skin.page, onBackground = Lp.ink,
        surface = Skin.card, onSurface = Lp.ink, surfaceVariant = Skin.field, onSurfaceVariant = Lp.sub,
        outline = Skin.fieldEdge,
    )
    MaterialTheme(colorScheme = scheme) {
        // Making Lp.ink the default content colour lets Text and Icon without an explicit colour
        // read on the dark surfaces.
        CompositionLocalProvider(LocalContentColor provides Lp.ink, content = content)
    }
}

@Composable
fun NebulaBackground(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Skin.page), content = content)
}
