package org.zalvotix.vault.core

/**
 * The service's answer, already unwrapped. [error] is set when the service answered with a failure.
 */
class KeptAnswer(
    val ok: Boolean,
    val error: String? = null,
    val kept: Boolean = false,
    val text: String? = null,
    val hash: String? = null,
    val at: String? = null,
    /** True when the service reports a clash. */
    val conflict: Boolean = false,
) {
    // The text is a sealed secret, so it is never written into a log: only the outcome is shown.
    override fun toString() = "KeptAnswer(ok=$ok, kept=$kept, conflict=$conflict)"
}
