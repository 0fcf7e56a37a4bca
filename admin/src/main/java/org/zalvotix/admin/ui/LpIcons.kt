/*
 * Builds each icon once as a filled vector path on a 24 by 24 grid, from four helpers: poly for
 * any polygon, rect and diamond on top of it, circle from two arcs, and starShape computing
 * alternating tip and notch points. All lead to icon(), which wraps the path in an ImageVector
 * whose black fill is replaced by the tint an Icon call gives.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Placeholder icons: one solid shape each on a 24-unit grid, drawn in whatever tint the caller gives,
 * so they show and tell states apart by colour. They are not pictures of what they name.
 */
object LpIcons {
    val addressBook = rect("addressBook", 5f, 3f, 19f, 21f)
    val alert = poly("alert", 12f, 3f, 22f, 20f, 2f, 20f)
    val arrowLeft = poly("arrowLeft", 4f, 12f, 18f, 4f, 18f, 20f)
    val arrowRight = poly("arrowRight", 20f, 12f, 6f, 4f, 6f, 20f)
    val check = circle("check", 8f)
    val chevronDown = poly("chevronDown", 12f, 18f, 4f, 8f, 20f, 8f)
    val chevronUp = poly("chevronUp", 12f, 6f, 20f, 16f, 4f, 16f)
    val clock = circle("clock", 9f)
    val cloud = rect("cloud", 3f, 8f, 21f, 17f)
    val copy = rect("copy", 5f, 5f, 19f, 19f)
    val download = poly("download", 12f, 21f, 3f, 9f, 21f, 9f)
    val edit = diamond("edit", 8f)
    val eye = poly("eye", 2f, 12f, 12f, 6f, 22f, 12f, 12f, 18f)
    val eyeOff = rect("eyeOff", 3f, 10f, 21f, 14f)
    val file = rect("file", 6f, 3f, 18f, 21f)
    val folder = rect("folder", 3f, 6f, 21f, 19f)
    val gear = starShape("gear", 8, 9.5f, 7f)
    val globe = circle("globe", 9.5f)
    val grip = rect("grip", 4f, 9f, 20f, 15f)
    val infoCircle = circle("infoCircle", 8.5f)
    val key = diamond("key", 9f)
    val keyboard = rect("keyboard", 2f, 7f, 22f, 17f)
    val link = poly("link", 3f, 15f, 15f, 3f, 21f, 9f, 9f, 21f)
    val list = rect("list", 4f, 6f, 20f, 18f)
    val lock = rect("lock", 5f, 9f, 19f, 21f)
    val moreH = rect("moreH", 3f, 10f, 21f, 14f)
    val pen = poly("pen", 3f, 21f, 5f, 15f, 17f, 3f, 21f, 7f, 9f, 19f)
    val phone = rect("phone", 7f, 2f, 17f, 22f)
    val plus = poly("plus", 9f, 3f, 15f, 3f, 15f, 9f, 21f, 9f, 21f, 15f, 15f, 15f, 15f, 21f, 9f, 21f, 9f, 15f, 3f, 15f, 3f, 9f, 9f, 9f)
    val qr = rect("qr", 3f, 3f, 21f, 21f)
    val refresh = starShape("refresh", 6, 9.5f, 5f)
    val search = circle("search", 7f)
    val server = rect("server", 4f, 3f, 20f, 21f)
    val settings = starShape("settings", 6, 9.5f, 7.5f)
    val shield = poly("shield", 4f, 3f, 20f, 3f, 20f, 12f, 12f, 22f, 4f, 12f)
    val signOut = poly("signOut", 21f, 12f, 8f, 3f, 8f, 21f)
    val sparkle = starShape("sparkle", 4, 10f, 3f)
    val star = starShape("star", 5, 10f, 4.5f)
    val terminal = rect("terminal", 2f, 5f, 22f, 19f)
    val trash = poly("trash", 4f, 4f, 20f, 4f, 17f, 21f, 7f, 21f)
    val unlock = poly("unlock", 5f, 21f, 5f, 10f, 12f, 3f, 19f, 10f, 19f, 21f)
    val update = poly("update", 12f, 4f, 20f, 19f, 4f, 19f)
    val upload = poly("upload", 12f, 3f, 21f, 15f, 3f, 15f)
    val user = circle("user", 6.5f)
    val userPlus = poly("userPlus", 10f, 4f, 14f, 4f, 14f, 10f, 20f, 10f, 20f, 14f, 14f, 14f, 14f, 20f, 10f, 20f, 10f, 14f, 4f, 14f, 4f, 10f, 10f, 10f)
    val users = rect("users", 2f, 8f, 22f, 16f)
    val warn = poly("warn", 12f, 2f, 23f, 21f, 1f, 21f)
    val x = poly("x", 6f, 3f, 12f, 9f, 18f, 3f, 21f, 6f, 15f, 12f, 21f, 18f, 18f, 21f, 12f, 15f, 6f, 21f, 3f, 18f, 9f, 12f, 3f, 6f)
}

/**
 * Viewport and size are both 24, so at default size one grid unit is one dp.
 */
private fun icon(name: String, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(PathBuilder().apply(shape).nodes, fill = SolidColor(Color.Black)).build()

/** A polygon through the points given as x, y pairs. */
private fun poly(name: String, vararg p: Float) = icon(name) {
    moveTo(p[0], p[1])
    // Needs an even count of at least two values; each following pair adds a corner, and close()
    // joins the last back to the first.
    for (i in 2 until p.size step 2) lineTo(p[i], p[i + 1])
    close()
}

/**
 * Corners run clockwise from top left: rect("copy", 5f, 5f, 19f, 19f) gives (5,5), (19,5),
 * (19,19), (5,19).
 */
private fun rect(name: String, l: Float, t: Float, r: Float, b: Float) = poly(name, l, t, r, t, r, b, l, b)

/**
 * Tips sit r from the centre (12,12): r = 8 gives (12,4), (20,12), (12,20), (4,12).
 */
private fun diamond(name: String, r: Float) = poly(name, 12f, 12f - r, 12f + r, 12f, 12f, 12f + r, 12f - r, 12f)

private fun circle(name: String, r: Float) = icon(name) {
    // Starts at the left edge, draws a half circle to the right edge and a second one back, since
    // an arc ending where it starts draws nothing.
    moveTo(12f - r, 12f)
    arcToRelative(r, r, 0f, true, true, 2 * r, 0f)
    arcToRelative(r, r, 0f, true, true, -2 * r, 0f)
    close()
}

/** A star of [points] tips between the radii [outer] and [inner]. */
private fun starShape(name: String, points: Int, outer: Float, inner: Float): ImageVector {
    // Two coordinates for each of points * 2 corners, tips and notches alternating.
    val p = FloatArray(points * 4)
    for (i in 0 until points * 2) {
        val r = if (i % 2 == 0) outer else inner
        // Steps by PI / points from -PI / 2, which points up because y grows downward; with 5
        // points and outer 10 the first tip lands at (12, 2).
        val a = PI * i / points - PI / 2
        p[2 * i] = 12f + r * cos(a).toFloat()
        p[2 * i + 1] = 12f + r * sin(a).toFloat()
    }
    return poly(name, *p)
}
