/*
 * Serializable segment between two Vec2 points; bounceAfter defaults to false.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PathSegment(
    val from: Vec2,
    val to: Vec2,
    val bounceAfter: Boolean = false,
)
