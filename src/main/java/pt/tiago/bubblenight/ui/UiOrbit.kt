/*
 * Display data grouping an orbit's level nodes with completed and total counts.
 */
package pt.tiago.bubblenight.ui

data class UiOrbit(
    val id: String,
    val name: String,
    val completed: Int,
    val total: Int,
    val nodes: List<UiLevelNode>
)
