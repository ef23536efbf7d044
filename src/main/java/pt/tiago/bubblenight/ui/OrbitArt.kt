package pt.tiago.bubblenight.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/** Colours and shape parameters used to draw an orbit's planet. */
data class OrbitArt(
    val planetLight: Color,
    val planetDark: Color,
    val accent: Color,
    val feature: OrbitFeature,
    val tiltDegrees: Float,
    val moons: Int,
    val mountainSeed: Float,
)

private val Violet = Color(0xFFBB9AF7)
private val Orange = Color(0xFFFF9E64)
private val Cyan = Color(0xFF7DCFFF)
private val Green = Color(0xFF9ECE6A)
private val Pink = Color(0xFFF7768E)
private val Blue = Color(0xFF7AA2F7)
private val Gold = Color(0xFFE0AF68)
private val Teal = Color(0xFF73DACA)
private val Grey = Color(0xFFA9B1D6)

/** Art parameters for one orbit; the orbit is clamped to 1..12. */
fun orbitArt(orbit: Int): OrbitArt {
    // Out-of-range orbits take the nearest end: 0 or less draws as orbit 1, 13 or more as orbit
    // 12.
    return when (orbit.coerceIn(1, 12)) {
        1 -> OrbitArt(Blue, Color(0xFF2A3A66), Blue, OrbitFeature.RING, 12f, 1, 0.3f)
        2 -> OrbitArt(Grey, Color(0xFF3B4158), Grey, OrbitFeature.BIG_MOON, 0f, 1, 1.1f)
        3 -> OrbitArt(Green, Color(0xFF2C4A34), Green, OrbitFeature.STARFIELD, 8f, 2, 2.0f)
        4 -> OrbitArt(Orange, Color(0xFF5A3A2A), Gold, OrbitFeature.ASTEROIDS, 26f, 0, 2.7f)
        5 -> OrbitArt(Violet, Color(0xFF3A2A5C), Violet, OrbitFeature.AURORA, 4f, 2, 0.8f)
        6 -> OrbitArt(Teal, Color(0xFF1F4A4A), Teal, OrbitFeature.CONCENTRIC, 18f, 3, 1.9f)
        7 -> OrbitArt(Cyan, Color(0xFF244A60), Cyan, OrbitFeature.BRIDGE, 10f, 1, 0.6f)
        8 -> OrbitArt(Grey, Color(0xFF363A55), Violet, OrbitFeature.ECHOES, 16f, 2, 2.4f)
        9 -> OrbitArt(Blue, Color(0xFF1F2F5C), Cyan, OrbitFeature.NEBULA, 30f, 1, 1.5f)
        10 -> OrbitArt(Pink, Color(0xFF5C2A3C), Pink, OrbitFeature.HORIZON, 0f, 2, 3.1f)
        11 -> OrbitArt(Gold, Color(0xFF4A3D24), Gold, OrbitFeature.CROWN, 14f, 2, 0.1f)
        else -> OrbitArt(Orange, Color(0xFF4E2C24), Gold, OrbitFeature.RING, 40f, 4, 2.2f)
    }
}

fun DrawScope.drawOrbitArt(art: OrbitArt) {
    val w = size.width
    val h = size.height
    val horizon = art.feature == OrbitFeature.HORIZON
    // HORIZON places a large planet low and centred, and every other feature a small one at top
    // right. For width 400: r is 128 against 42.
    val cx = if (horizon) w * 0.5f else w * 0.83f
    val cy = if (horizon) h * 0.80f else h * 0.17f
    val center = Offset(cx, cy)
    val r = if (horizon) w * 0.32f else w * 0.105f

    // Halo / glow
    drawCircle(art.accent.copy(alpha = 0.12f), radius = r * 1.8f, center = center)
    // Planet core
    drawCircle(
        brush = Brush.radialGradient(
            listOf(art.planetLight, art.planetDark),
            center = center - Offset(r * 0.35f, r * 0.35f),
            radius = r * 1.4f,
        ),
        radius = r,
        center = center,
    )

    // Feature flourish
    when (art.feature) {
        OrbitFeature.RING -> ring(art, center, r, rx = 1.6f, ry = 0.45f)
        OrbitFeature.ASTEROIDS -> {
            // The asteroids share the ring's radii but are not rotated by tiltDegrees.
            ring(art, center, r, rx = 1.7f, ry = 0.42f)
            repeat(9) { k ->
                val a = 0.3f + k * 0.7f
                val p = Offset(center.x + (r * 1.7f) * cos(a), center.y + (r * 0.42f) * sin(a))
                drawCircle(art.accent.copy(alpha = 0.7f), radius = 1.6f + (k % 3) * 0.6f, center = p)
            }
        }
        OrbitFeature.AURORA -> {
            for (k in 0..3) {
                drawOval(
                    art.accent.copy(alpha = 0.08f + k * 0.02f),
                    topLeft = Offset(0f, h * (0.04f + k * 0.035f)),
                    size = Size(w, h * 0.07f),
                )
            }
        }
        OrbitFeature.CONCENTRIC -> {
            for (k in 1..3) {
                drawCircle(
                    art.accent.copy(alpha = 0.28f),
                    radius = r * (1f + k * 0.32f),
                    center = center,
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
        }
        OrbitFeature.BRIDGE -> {
            val arc = Path().apply {
                moveTo(w * 0.04f, h * 0.36f)
                // The curve ends just below and left of the planet, at about (cx - 1.2r, cy +
                // 0.6r).
                quadraticBezierTo(w * 0.32f, h * 0.08f, cx - r * 1.2f, cy + r * 0.6f)
            }
            drawPath(arc, art.accent.copy(alpha = 0.45f), style = Stroke(width = 1.dp.toPx()))
        }
        OrbitFeature.ECHOES -> {
            for (k in 1..3) {
                drawCircle(
                    art.accent.copy(alpha = 0.16f), radius = r * (1f + k * 0.22f),
                    center = center, style = Stroke(width = 1.dp.toPx()),
                )
            }
        }
        OrbitFeature.NEBULA -> {
            listOf(Offset(w * 0.62f, h * 0.30f), Offset(w * 0.70f, h * 0.36f), Offset(w * 0.55f, h * 0.38f))
                .forEachIndexed { k, c ->
                    drawCircle(
                        art.accent.copy(alpha = 0.07f), radius = w * (0.09f + k * 0.02f),
                        center = c,
                    )
                }
        }
        OrbitFeature.HORIZON -> drawCircle(
            art.accent.copy(alpha = 0.10f), radius = r * 1.1f, center = center,
        )
        OrbitFeature.CROWN -> drawArc(
            art.accent.copy(alpha = 0.7f), startAngle = 200f, sweepAngle = 140f, useCenter = false,
            topLeft = Offset(cx - r * 1.25f, cy - r * 1.25f), size = Size(r * 2.5f, r * 2.5f),
            style = Stroke(width = 2.dp.toPx()),
        )
        OrbitFeature.STARFIELD -> repeat(26) { k ->
            val sx = ((k * 0.618f) % 1f) * w
            val sy = ((k * 0.381f) % 1f) * h * 0.6f
            drawCircle(art.accent.copy(alpha = 0.5f), radius = 1f + (k % 2) * 0.5f, center = Offset(sx, sy))
        }
        OrbitFeature.BIG_MOON -> {
            val m = Offset(w * 0.17f, h * 0.74f)
            drawCircle(art.planetLight.copy(alpha = 0.6f), radius = w * 0.07f, center = m)
            drawCircle(art.planetDark.copy(alpha = 0.5f), radius = w * 0.018f, center = m + Offset(-w * 0.02f, -w * 0.01f))
            drawCircle(art.planetDark.copy(alpha = 0.4f), radius = w * 0.011f, center = m + Offset(w * 0.018f, w * 0.02f))
        }
    }

    // Orbiting moons
    repeat(art.moons) { k ->
        val a = 0.6f + k * 1.9f
        val mp = Offset(cx + (r * 1.7f) * cos(a), cy + (r * 0.65f) * sin(a))
        drawCircle(art.planetLight.copy(alpha = 0.9f), radius = r * 0.14f, center = mp)
    }

    // Mountain silhouette
    val mountain = Path().apply {
        val seed = art.mountainSeed
        moveTo(0f, h)
        val steps = 24
        for (s in 0..steps) {
            val x = w * s / steps
            // The three sine amplitudes add up to 0.072, so the ridge stays between 0.828h and
            // 0.972h. At x = 0 with seed 0 it sits at 0.90h.
            val yLine = h * (0.90f - 0.035f * sin(3.1f * x / w + seed) - 0.025f * sin(7.3f * x / w + seed * 1.7f) - 0.012f * sin(13f * x / w + seed * 2.3f))
            // The first point rises straight up from the bottom-left corner. The shape is closed
            // at (w, h).
            if (s == 0) lineTo(0f, yLine) else lineTo(x, yLine)
        }
        lineTo(w, h)
        close()
    }
    drawPath(mountain, Color(0xFF171B2D).copy(alpha = 0.8f))
}

private fun DrawScope.ring(art: OrbitArt, center: Offset, r: Float, rx: Float, ry: Float) {
    val deg = art.tiltDegrees
    val previousSize = drawContext.size
    // Restoring in finally undoes the rotation even if drawing throws, so later layers are not
    // tilted. The size is then put back as it was.
    drawContext.canvas.save()
    try {
        drawContext.transform.rotate(deg, center)
        drawOval(
            art.accent.copy(alpha = 0.55f),
            topLeft = Offset(center.x - r * rx, center.y - r * ry),
            size = Size(r * 2 * rx, r * 2 * ry),
            style = Stroke(width = 1.5.dp.toPx()),
        )
    } finally {
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
}
