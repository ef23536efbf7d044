/*
 * Serializable level record holding its ordinal, orbitId, family, learning tags, revision and a
 * string-keyed variant map; its orbitId and ordinal fields match those RuntimeChapter uses.
 */
package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeLevel(
    val id: String,
    val ordinal: Int,
    val orbitId: String,
    val titlePt: String,
    val familyId: String,
    val learningTags: List<String>,
    val revision: Int,
    val variants: Map<String, String>,
)
