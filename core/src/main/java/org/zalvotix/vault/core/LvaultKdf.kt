package org.zalvotix.vault.core

/** Argon2id settings, the KDF the shipping format uses. */
data class LvaultKdf(val memoryKiB: Int = 65_536, val iterations: Int = 3, val parallelism: Int = 1)
