package pt.tiago.bubblenight.ui

import androidx.compose.ui.graphics.Color

/** Optional flourish drawn behind/over the planet. */
enum class OrbitFeature {
    /**
     * drawOrbitArt matches on every constant, so adding one needs a new branch there.
     */
    RING, ASTEROIDS, AURORA, CONCENTRIC, BRIDGE, ECHOES, NEBULA, HORIZON, CROWN, STARFIELD, BIG_MOON
}

/** Colours, feature and layout parameters for one orbit's art. */
data class OrbitArt(
    val planetLight: Color,
    val planetDark: Color,
    val accent: Color,
    val feature: OrbitFeature,
    val tiltDegrees: Float,
    val moons: Int,
    val mountainSeed: Float,
)
