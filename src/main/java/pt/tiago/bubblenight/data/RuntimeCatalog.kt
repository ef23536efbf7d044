/*
 * Describes a level catalog that kotlinx.serialization can decode: its version fields, build
 * stage, expected counts, chapters and levels.
 */
package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeCatalog(
    val schemaVersion: Int,
    val engineVersion: Int,
    val contentVersion: String,
    val buildStage: String,
    val expectedBaseCount: Int,
    val expectedVariantCount: Int,
    val chapters: List<RuntimeChapter>,
    val levels: List<RuntimeLevel>,
)
