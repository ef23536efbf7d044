/*
 * Serializable enum of three outcome states: READY, WON and LOST.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class Outcome {
    READY,
    WON,
    LOST,
}
