package org.zalvotix.vault.core

/**
 * Thrown when a sign-in needs a two-step code. [providers] are the type numbers
 * the challenge offered; [totp] is true when an authenticator code is acceptable.
 */
class TwoFactorRequired(val providers: List<Int>) : Exception("two-step code needed") {
    /**
     * Type 0, or an empty provider list, means an authenticator code is accepted.
     */
    val totp: Boolean get() = providers.isEmpty() || 0 in providers
}
