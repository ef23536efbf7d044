/*
 * Four serializable loss reasons, encoded by name, so renaming one breaks saved data.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class LossReason {
    DANGER_LINE,
    NO_SHOTS,
    NO_COMBINATIONS,
    ZEN_DANGER
}
