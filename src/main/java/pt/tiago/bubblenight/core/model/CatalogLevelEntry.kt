/*
 * Serializable record of one level: id, ordinal, path, revision and sha256 string.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogLevelEntry(
    val id: String,
    val ordinal: Int,
    val path: String,
    val revision: Int,
    val sha256: String,
)
