/*
 * Immutable aim preview data: angle, path points, validity flag, and optional destination and
 * labels. The defaults describe an empty, invalid preview.
 */
package pt.tiago.bubblenight.ui

data class UiPreview(
    val angleMilliDegrees: Int = 0,
    val points: List<UiPoint> = emptyList(),
    val valid: Boolean = false,
    val destination: UiPoint? = null,
    val rejectionLabel: String? = null,
    val targetDescription: String? = null
)
