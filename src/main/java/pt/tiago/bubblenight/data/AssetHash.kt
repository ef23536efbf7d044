/*
 * Holds a path string paired with a sha256 string.
 */
package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates this class's serializer at compile time.
 */
@Serializable
internal data class AssetHash(
    val path: String,
    val sha256: String,
)
