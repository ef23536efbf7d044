/*
 * Bubble kinds; only COLOR looks at the color field for descriptions.
 */
package pt.tiago.bubblenight.ui

enum class UiBubbleKind { COLOR, ROCK, STAR }
