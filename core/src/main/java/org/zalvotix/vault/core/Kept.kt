package org.zalvotix.vault.core

/** The outcome of one keep-something trip. */
enum class Kept {
    /**
     * Ordinals follow this declaration order, so reordering changes ordinal and compareTo results.
     */
    PLACED,
    DIFFERENT,
    NEWER_KIND,
    TOO_WEAK,
    LATER,
    FAILED,
}
