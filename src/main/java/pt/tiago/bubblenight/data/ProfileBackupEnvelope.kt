/*
 * Wraps a Profile with three version numbers and a SHA-256 string for serialization.
 */
package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable

/**
 * Input that lacks checksumVersion decodes with its default value of 1.
 */
@Serializable
data class ProfileBackupEnvelope(
    val schemaVersion: Int,
    val contentVersion: Int,
    val engineVersion: Int,
    val profile: Profile,
    val sha256: String,
    val checksumVersion: Int = 1,
)
