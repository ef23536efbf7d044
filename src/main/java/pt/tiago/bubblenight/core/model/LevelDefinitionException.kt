/*
 * Subclasses IllegalArgumentException, so its handlers also catch this; cause defaults to null.
 */
package pt.tiago.bubblenight.core.model

class LevelDefinitionException(message: String, cause: Throwable? = null) :
    IllegalArgumentException(message, cause)
