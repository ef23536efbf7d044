/*
 * Signals an unsupported profile schema version and keeps the rejected number in version.
 */
package pt.tiago.bubblenight.data

class UnsupportedProfileVersionException(
    val version: Int,
) : IllegalArgumentException("Unsupported Bubble Night profile schema: $version")
