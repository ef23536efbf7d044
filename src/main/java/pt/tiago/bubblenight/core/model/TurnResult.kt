/*
 * Pairs a turn's game state with whether it was accepted; preview, events and rejection default to
 * null or empty.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TurnResult(
    val state: GameState,
    val accepted: Boolean,
    val preview: ShotPreview? = null,
    val events: List<TurnEvent> = emptyList(),
    val rejection: ShotRejection? = null,
)
