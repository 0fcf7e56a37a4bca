package org.zalvotix.vault.core

/**
 * The colour of a mirror's disc.
 */
enum class CopyTone {
    /** Caught up. */
    GREEN,

    /** Behind, but still catching up. */
    ORANGE,

    /** Something is wrong or the copy is behind. */
    AMBER,

    /** Nothing to judge. */
    GREY,
}
