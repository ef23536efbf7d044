package pt.tiago.bubblenight.ui

/** Optional flourish drawn behind/over the planet. */
enum class OrbitFeature {
    /**
     * drawOrbitArt matches on every constant, so adding one needs a new branch there.
     */
    RING, ASTEROIDS, AURORA, CONCENTRIC, BRIDGE, ECHOES, NEBULA, HORIZON, CROWN, STARFIELD, BIG_MOON
}
