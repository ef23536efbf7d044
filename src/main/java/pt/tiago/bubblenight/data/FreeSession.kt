package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable
import pt.tiago.bubblenight.core.model.GameState

/**
 * A parked FREE-mode session: the in-progress Endless run's snapshot or a Zen game state.
 */
@Serializable
sealed interface FreeSession {
    /**
     * Serial name defaults to the qualified class name; renaming breaks decoding saved sessions.
     */
    @Serializable
    data class Endless(val run: EndlessRunSnapshot) : FreeSession

    @Serializable
    data class Zen(val state: GameState) : FreeSession
}
