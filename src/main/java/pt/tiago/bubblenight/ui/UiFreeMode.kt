package pt.tiago.bubblenight.ui

/** Modos do jogo livre. */
enum class UiFreeMode {
    /**
     * Renaming or reordering these constants changes their name() and ordinal() values.
     */
    INFINITE,
    ZEN,
}
