/*
 * Immutable display data for one level node, with its progress state and earned stars.
 */
package pt.tiago.bubblenight.ui

data class UiLevelNode(
    val id: String,
    val number: Int,
    val state: NodeState,
    val stars: Int = 0,
    val accessibleLabel: String? = null
) {
    enum class NodeState { CURRENT, AVAILABLE, LOCKED, COMPLETED }
}
