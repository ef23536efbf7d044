/*
 * The repository turns the import bytes into a Profile, the input that importPayloadApply takes.
 */
package pt.tiago.bubblenight.game

import pt.tiago.bubblenight.data.Profile

internal suspend fun GameViewModel.importPayloadPrepare(bytes: ByteArray): Profile =
      repository.prepareImport(bytes)
