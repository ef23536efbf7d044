/*
 * Four stage values that kotlinx.serialization writes and reads by the lowercase names given in
 * SerialName.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CatalogBuildStage {
    @SerialName("slice") SLICE,
    @SerialName("pilot") PILOT,
    @SerialName("expanding") EXPANDING,
    @SerialName("full") FULL,
}
