/*
 * Serializable preview of one aim angle: its traced path segments, plus an optional landing cell,
 * contact point and rejection.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ShotPreview(
    val angleMilliDegrees: Int,
    val segments: List<PathSegment>,
    val target: Cell?,
    val contactPoint: Vec2?,
    val rejection: ShotRejection? = null,
)
