/*
 * Six bubble colors, each mapped to its own spoken description string.
 */
package pt.tiago.bubblenight.ui

enum class UiBubbleColor { BLUE, PURPLE, GREEN, ORANGE, PINK, CYAN }
