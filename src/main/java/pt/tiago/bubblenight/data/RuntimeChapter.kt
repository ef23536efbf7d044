/*
 * Serializable record linking an orbitId to a firstOrdinal–lastOrdinal span of levels, with a
 * title.
 */
package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeChapter(val orbitId: String, val firstOrdinal: Int, val lastOrdinal: Int, val titlePt: String)
