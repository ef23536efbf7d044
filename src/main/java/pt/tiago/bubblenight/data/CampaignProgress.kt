/*
 * Serializable campaign state: completed variant ids and a LevelBest per variant id.
 */
package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable

@Serializable
data class CampaignProgress(
    val completedVariantIds: Set<String> = emptySet(),
    val bestByVariantId: Map<String, LevelBest> = emptyMap()
)
