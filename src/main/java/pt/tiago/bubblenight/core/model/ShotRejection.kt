/*
 * Enumerates the serializable reasons a shot can be rejected.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ShotRejection { ANGLE_OUT_OF_RANGE, NO_LEGAL_SLOT, TRACE_LIMIT }
