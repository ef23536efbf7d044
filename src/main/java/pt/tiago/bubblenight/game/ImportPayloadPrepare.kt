package pt.tiago.bubblenight.game

import pt.tiago.bubblenight.data.Profile

/**
 * Only converts the bytes to a Profile; importPayloadApply stores it.
 */
private suspend fun GameViewModel.importPayloadPrepare(bytes: ByteArray): Profile =
      repository.prepareImport(bytes)
