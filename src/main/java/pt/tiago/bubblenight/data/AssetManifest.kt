/*
 * Serializable manifest record holding version numbers, content version, build stage, a catalog
 * SHA-256 string and AssetHash entries.
 */
package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable

@Serializable
internal data class AssetManifest(
    val manifestVersion: Int,
    val schemaVersion: Int,
    val engineVersion: Int,
    val contentVersion: String,
    val buildStage: String,
    val catalogSha256: String,
    val files: List<AssetHash>
)
