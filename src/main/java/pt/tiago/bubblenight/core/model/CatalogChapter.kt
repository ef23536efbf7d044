/*
 * Serializable record tying an orbitId to first and last ordinals and a title.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogChapter(
    val orbitId: String,
    val firstOrdinal: Int,
    val lastOrdinal: Int,
    val titlePt: String,
)
