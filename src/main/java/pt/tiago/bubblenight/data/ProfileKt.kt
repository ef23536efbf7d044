package pt.tiago.bubblenight.data

/**
 * decodeProfile rejects anything higher, and ProfileMigrations handles only this version.
 */
const val CURRENT_PROFILE_SCHEMA = 1
const val CURRENT_CONTENT_VERSION = 1
const val CURRENT_ENGINE_VERSION = 1
