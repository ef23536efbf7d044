/*
 * Declares the three guide values FULL, FIRST_BOUNCE and SHORT as an enum.
 */
package pt.tiago.bubblenight.game

enum class Guide {
  FULL,
  FIRST_BOUNCE,
  SHORT,
}
