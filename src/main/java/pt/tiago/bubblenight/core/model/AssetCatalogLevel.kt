/*
 * Immutable serializable record of one catalog level, its tags, revision and string-keyed
 * variants.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

/**
 * With no defaults, every property must be present when decoding.
 */
@Serializable
data class AssetCatalogLevel(
    val id: String,
    val ordinal: Int,
    val orbitId: String,
    val titlePt: String,
    val familyId: String,
    val learningTags: List<String>,
    val revision: Int,
    val variants: Map<String, String>,
)
