/*
 * Tags where a recovered profile came from: nowhere, the backup, or a confirmed import.
 */
package pt.tiago.bubblenight.data

enum class ProfileRecovery { NONE, RECOVERED_FROM_BACKUP, RECOVERED_FROM_IMPORT }
