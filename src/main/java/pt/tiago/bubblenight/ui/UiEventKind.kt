package pt.tiago.bubblenight.ui

/** Tipo de evento de gameplay. */
enum class UiEventKind {
    /**
     * Renaming or reordering these constants changes their name() and ordinal() values.
     */
    SHOT,
    MATCH,
    DROP,
    BOUNCE,
    VICTORY,
    DEFEAT,
}
