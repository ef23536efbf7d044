/*
 * Serializable grid position holding a row and a column, compared by value as a data class.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Cell(
    val row: Int,
    val column: Int
)
