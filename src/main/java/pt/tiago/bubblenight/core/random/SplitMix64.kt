package pt.tiago.bubblenight.core.random

/**
 * A tiny, seedable 64-bit RNG (SplitMix64) with full-state save/restore.
 */
class SplitMix64(seed: Long) {

    var state: Long = seed

    fun nextLong(): Long {
        // Long addition wraps on overflow, so the state keeps advancing past the sign boundary.
        state += -0x61C8864680B583EBL // 0x9E3779B97F4A7C15
        var z = state
        z = (z xor (z ushr 30)) * -0x40A7B892E31B1A47L // 0xBF58476D1CE4E5B9
        z = (z xor (z ushr 27)) * -0x6B2FB644ECCEEE15L // 0x94D049BB133111EB
        return z xor (z ushr 31)
    }

    /**
     * Uniform integer in [0, bound) via rejection sampling over the non-negative
     * 63-bit space, so there is no modulo bias.
     */
    fun nextInt(bound: Int): Int {
        require(bound > 0)
        val mask = bound - 1
        // Dropping the sign bit keeps bits non-negative, so % never yields a negative value.
        var bits = nextLong() ushr 1
        // Fast path for power-of-two bounds.
        if (bound and mask == 0) return (bits and mask.toLong()).toInt()
        var value = bits % bound
        // A negative sum means the addition overflowed: bits lies in the incomplete top block of
        // the 63-bit range, so it is redrawn to avoid bias.
        while (bits - value + mask < 0) {
            bits = nextLong() ushr 1
            value = bits % bound
        }
        return value.toInt()
    }

    /**
     * Unsigned conversion gives negative states 16 digits, so fromHex restores them exactly.
     */
    fun stateHex(): String = state.toULong().toString(16).padStart(16, '0')

    companion object {
        fun fromHex(hex: String): SplitMix64 {
            require(hex.matches(Regex("[0-9a-fA-F]{16}"))) { "RNG state must be 16 hex digits" }
            return SplitMix64(hex.toULong(16).toLong())
        }

        fun seedFromHex(hex: String): Long {
            require(hex.matches(Regex("[0-9a-fA-F]{1,16}"))) { "Seed must be 1..16 hex digits" }
            return hex.toULong(16).toLong()
        }
    }
}
