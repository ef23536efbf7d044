package pt.tiago.bubblenight.data

/**
 * Summary of a decoded import code: the profile, its level and star counts, and which
 * sessions it carries.
 */
data class ImportPreview(
    val profile: Profile,
    val completedLevels: Int,
    val stars: Int,
    val hasCampaignSession: Boolean,
    val hasFreeSession: Boolean,
)
