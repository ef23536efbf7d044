/*
 * Serializes player profiles to strict UTF-8 JSON and wraps exports in a backup envelope that
 * carries a SHA-256 of the profile. Export canonicalizes, validates, hashes with sorted keys
 * (checksum version 2) and checks the size. Import checks size, version fields and digest. Both
 * decode paths share one strict Json configuration and end with ProfileMigrations followed by
 * ProfileValidator.
 */
package pt.tiago.bubblenight.data

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalSerializationApi::class)
object ProfileJson {
    /**
     * Unknown keys and lenient syntax are rejected. Defaults and nulls are always written, so
     * every field appears in the encoded text that gets hashed.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = true
        ignoreUnknownKeys = false
        isLenient = false
        classDiscriminator = "type"
    }

    fun encodeProfile(profile: Profile): ByteArray =
        json.encodeToString(Profile.serializer(), profile).toByteArray(StandardCharsets.UTF_8)

    fun decodeProfile(bytes: ByteArray): Profile {
        val value = decodeUtf8(bytes)
        // Only schemaVersion is read first, from the untyped tree. A newer schema is then reported
        // as UnsupportedProfileVersionException instead of failing the strict typed decode on keys
        // it does not know. A missing or non-integer version is rejected outright.
        val raw = json.parseToJsonElement(value).jsonObject["schemaVersion"]?.jsonPrimitive?.intOrNull
            ?: throw IllegalArgumentException("Missing profile schemaVersion")
        if (raw > CURRENT_PROFILE_SCHEMA) throw UnsupportedProfileVersionException(raw)
        val profile = json.decodeFromString(Profile.serializer(), value)
        return ProfileValidator.requireValid(ProfileMigrations.migrate(profile))
    }

    fun export(profile: Profile): ByteArray =
        exportValidated(ProfileValidator.requireValid(canonicalize(profile)))

    internal fun exportValidated(canonical: Profile): ByteArray {
        val profileJson = json.encodeToString(Profile.serializer(), canonical)
        val element = json.parseToJsonElement(profileJson)
        // The re-parsed tree is hashed with keys sorted at every level, so the digest depends only
        // on content. prepareImport recomputes it the same way from the stored profile object.
        val digest = sha256(checksumPayload(element, 2))
        val envelope = ProfileBackupEnvelope(
            schemaVersion = canonical.schemaVersion,
            contentVersion = canonical.contentVersion,
            engineVersion = canonical.engineVersion,
            profile = canonical,
            sha256 = digest,
            checksumVersion = 2,
        )
        val bytes = json.encodeToString(ProfileBackupEnvelope.serializer(), envelope)
            .toByteArray(StandardCharsets.UTF_8)
        // The limit is checked on the finished envelope, the same bytes prepareImport measures, so
        // no export is produced that import would refuse.
        require(bytes.size <= MAX_IMPORT_BYTES) { "Profile exceeds export/import size limit" }
        return bytes
    }

    fun prepareImport(bytes: ByteArray): Profile {
        require(bytes.size <= MAX_IMPORT_BYTES) { "Import exceeds 2 MiB" }
        val value = decodeUtf8(bytes)
        // The raw tree is kept so the digest covers the profile exactly as stored, not a
        // re-encoding of the decoded object. getValue throws if the profile key is absent.
        val backupRoot = json.parseToJsonElement(value).jsonObject
        val profileElement = backupRoot.getValue("profile").jsonObject
        val envelope = json.decodeFromString(ProfileBackupEnvelope.serializer(), value)
        // These fields must equal the embedded profile's, as exportValidated writes them.
        require(envelope.schemaVersion == envelope.profile.schemaVersion) { "Envelope/profile schema mismatch" }
        require(envelope.contentVersion == envelope.profile.contentVersion) { "Envelope/profile content version mismatch" }
        require(envelope.engineVersion == envelope.profile.engineVersion) { "Envelope/profile engine version mismatch" }
        // Only lowercase is accepted, which is the form sha256 produces.
        require(envelope.sha256.matches(Regex("[0-9a-f]{64}"))) { "Invalid SHA-256 field" }

        val computed = sha256(checksumPayload(profileElement, envelope.checksumVersion))
        // Version 1 backups may also have been hashed over the re-encoded canonical profile
        val legacyComputed = if (envelope.checksumVersion == 1) {
            val legacyProfile = json.encodeToString(Profile.serializer(), canonicalize(envelope.profile))
                .toByteArray(StandardCharsets.UTF_8)
            sha256(legacyProfile)
        } else null
        require(
            prepareImportMatches(envelope, computed) ||
                legacyComputed?.let { expected -> prepareImportMatches(envelope, expected) } == true,
        ) {
            "Backup checksum does not match"
        }
        return ProfileValidator.requireValid(ProfileMigrations.migrate(envelope.profile))
    }

    // Constant-time comparison of the stored and computed digests
    private fun prepareImportMatches(envelope: ProfileBackupEnvelope, expected: String): Boolean =
        MessageDigest.isEqual(
            envelope.sha256.toByteArray(StandardCharsets.US_ASCII),
            expected.toByteArray(StandardCharsets.US_ASCII),
        )

    private fun checksumPayload(payload: JsonElement, version: Int): ByteArray {
        // Versions outside 1..2 fail here. Version 1 hashes the tree's text in its stored key
        // order. Version 2 sorts keys first, e.g. {"b":1,"a":2} hashes as {"a":2,"b":1}.
        require(version in 1..2) { "Unsupported backup checksum version: $version" }
        return (if (version == 2) {
            checksumPayloadOrdered(payload)
        } else payload).toString().toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * Objects are rebuilt through a sorted map, recursing into values and array items. Array order
     * and primitives stay unchanged.
     */
    private fun checksumPayloadOrdered(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.toSortedMap().mapValues { (_, value) -> checksumPayloadOrdered(value) })
        is JsonArray -> JsonArray(element.map(::checksumPayloadOrdered))
        else -> element
    }

    /**
     * Collections are put into a stable order so equal profiles encode identically. Difficulty
     * maps are sorted by enum name, and sets and other maps by natural order. Receipt lists and
     * the endless run's variant order are copied with their order kept.
     */
    fun canonicalize(profile: Profile): Profile =
        profile.copy(
            progressByDifficulty = profile.progressByDifficulty.toSortedMap(compareBy { it.name })
                .mapValues { (_, progress) ->
                    progress.copy(
                        completedVariantIds = progress.completedVariantIds.toSortedSet(),
                        bestByVariantId = progress.bestByVariantId.toSortedMap(),
                    )
                },
            statsByDifficulty = profile.statsByDifficulty.toSortedMap(compareBy { it.name }),
            appliedOutcomeReceipts = profile.appliedOutcomeReceipts.toList(),
            appliedTurnReceipts = profile.appliedTurnReceipts.toList(),
            achievements = profile.achievements.toSortedSet(),
            seenTips = profile.seenTips.toSortedSet(),
            zenFavorites = profile.zenFavorites.toSortedSet(),
            dailyResults = profile.dailyResults.toSortedMap(),
            freeSession = profile.freeSession.let { paused ->
                if (paused is FreeSession.Endless) {
                    FreeSession.Endless(paused.run.copy(
                        orderedVariantIds = paused.run.orderedVariantIds.toList(),
                    ))
                } else paused
            },
        )

    /**
     * REPORT makes invalid UTF-8 throw CharacterCodingException instead of being replaced
     * silently.
     */
    private fun decodeUtf8(bytes: ByteArray): String =
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()

    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { byte -> "%02x".format(byte) }
}
