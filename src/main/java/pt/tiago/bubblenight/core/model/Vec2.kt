/*
 * Serializable immutable pair of double-precision x and y coordinates.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Vec2(val x: Double, val y: Double)
