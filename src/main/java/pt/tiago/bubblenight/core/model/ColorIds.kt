/*
 * Names six integer color ids, numbered consecutively from 0 to 5.
 */
package pt.tiago.bubblenight.core.model

object ColorIds {
    const val BLUE = 0
    const val PURPLE = 1
    const val GREEN = 2
    const val ORANGE = 3
    const val PINK = 4
    const val CYAN = 5
}
