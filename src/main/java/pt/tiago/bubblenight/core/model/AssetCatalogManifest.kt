/*
 * Holds a serializable catalog manifest with version fields, build stage, expected base and
 * variant counts, and chapter and level lists.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates the serializer, so every property type here must be
 * serializable too.
 */
@Serializable
data class AssetCatalogManifest(
    val schemaVersion: Int,
    val engineVersion: Int,
    val contentVersion: String,
    val buildStage: CatalogBuildStage,
    val expectedBaseCount: Int,
    val expectedVariantCount: Int,
    val chapters: List<CatalogChapter>,
    val levels: List<AssetCatalogLevel>
)
