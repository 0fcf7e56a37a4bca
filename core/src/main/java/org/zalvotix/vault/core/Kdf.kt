package org.zalvotix.vault.core

/**
 * The key settings this vault uses: type 0 is PBKDF2, type 1 is Argon2id.
 */
data class Kdf(val type: Int = 0, val iterations: Int = DEFAULT_ITERATIONS, val memoryMiB: Int = 0, val parallelism: Int = 0) {

    /**
     * Refuses a key setting that is outside the accepted ranges, before we spend effort on it.
     */
    @Throws(UnsupportedKdf::class)
    fun check(): Kdf {
        when (type) {
            // PBKDF2 accepts 1 to 10,000,000 iterations and ignores memory and parallelism.
            0 -> if (iterations < 1 || iterations > 10_000_000)
                throw UnsupportedKdf("This vault uses key settings ElbeRia does not accept")
            // Argon2id accepts 2–10 iterations, 15–1024 MiB and 1–16 lanes; every upper bound is
            // exclusive.
            1 -> if (iterations < 2 || iterations >= 11 ||
                memoryMiB < 15 || memoryMiB >= 1025 ||
                parallelism < 1 || parallelism >= 17
            ) throw UnsupportedKdf("This vault uses key settings ElbeRia does not accept")
            else -> throw UnsupportedKdf("This vault uses a key type ElbeRia does not support")
        }
        return this
    }

    companion object {
        /**
         * Zero memory and parallelism are fine because the PBKDF2 branch never reads them.
         */
        fun pbkdf2(iterations: Int) = Kdf(0, iterations, 0, 0)
    }
}
