package org.zalvotix.vault.core

/**
 * What one attempt found. [merged] means the secret it ended with was built from more than one write.
 */
class KeptOutcome(val state: Kept, val note: String? = null, val merged: Boolean = false)
