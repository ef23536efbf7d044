/*
 * Loads a level catalog from app assets, checks it against a manifest and serves level definitions
 * per difficulty. load() checks the manifest's version fields and the catalog's SHA-256, validates
 * the catalog and keeps both for later calls. definition() calls load() first, then reads,
 * hash-checks and caches one variant file. Both run on the IO dispatcher.
 */
package pt.tiago.bubblenight.data

import android.content.Context
import android.content.res.AssetManager
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.LevelDefinition

class CatalogRepository(context: Context) {
    private val assets: AssetManager = context.applicationContext.assets
    private val json   = Json { ignoreUnknownKeys = false }
    @Volatile private var catalog:  RuntimeCatalog? = null
    @Volatile private var manifest: AssetManifest?  = null
    private val cache = ConcurrentHashMap<String, LevelDefinition>()

    suspend fun load(): RuntimeCatalog = withContext(Dispatchers.IO) {
        // Double-checked locking: the second null check inside the lock stops two callers that
        // both saw null from parsing the files twice.
        catalog ?: synchronized(this@CatalogRepository) {
            catalog ?: run {
                val mf = json.decodeFromString<AssetManifest>(readAsset("manifest.json").decodeToString())
                check(mf.manifestVersion == 1 && mf.schemaVersion == 1 && mf.engineVersion == 1) { "Unsupported content version" }
                val bytes = readAsset("catalog.json")
                check(sha(bytes) == mf.catalogSha256) { "Corrupted catalog" }
                val cat = json.decodeFromString<RuntimeCatalog>(bytes.decodeToString())
                check(cat.schemaVersion == 1 && cat.engineVersion == 1)
                // Each base level needs three variants, so a catalog of 100 levels must declare
                // expectedBaseCount 100 and expectedVariantCount 300.
                check(cat.levels.size == cat.expectedBaseCount && cat.expectedVariantCount == cat.levels.size * 3)
                // Ordinals must run 1..n in list order with no gaps, so 1, 2, 4 fails.
                check(cat.levels.map { it.ordinal } == (1..cat.levels.size).toList())
                check(cat.levels.map { it.id }.distinct().size == cat.levels.size)
                check(cat.contentVersion == mf.contentVersion)
                // The manifest is stored before the catalog, so once load() returns, definition()
                // can dereference the manifest.
                manifest = mf; catalog = cat; cat
            }
        }
    }

    suspend fun definition(id: String, difficulty: Difficulty): LevelDefinition = withContext(Dispatchers.IO) {
        val cat = load(); val meta = cat.levels.firstOrNull { it.id == id } ?: error("Unknown level: $id")
        val key = "$id/${difficulty.name.lowercase()}"
        cache[key]?.let { return@withContext it }
        val path = meta.variants.getValue(difficulty.name.lowercase())
        // Only paths shaped like levels/level-0007/hard.json are opened.
        check(Regex("""levels/level-[0-9]{4}/(easy|medium|hard)\.json""").matches(path)) { "Invalid level path" }
        val bytes = readAsset(path)
        val expected = manifest!!.files.firstOrNull { it.path == path }?.sha256 ?: error("Level has no hash")
        check(sha(bytes) == expected) { "Corrupted level: $id" }
        val def = json.decodeFromString<LevelDefinition>(bytes.decodeToString())
        check(def.baseId == id && def.revision == meta.revision)
        cache[key] = def
        // Keep the cache bounded by evicting one entry other than the one just added
        if (cache.size > 24) cache.keys.firstOrNull { it != key }?.let { cache.remove(it) }
        def
    }

    private fun readAsset(name: String): ByteArray = assets.open(name).use {
        // Reads the whole asset first, then rejects anything over 2 MiB (2,097,152 bytes).
        it.readBytes().also { b -> check(b.size <= 2_097_152) { "Asset too large" } }
    }
    /**
     * Gives lowercase hex, two digits per byte, so 64 characters to compare with the manifest
     * hashes.
     */
    companion object { private fun sha(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) } }
}
