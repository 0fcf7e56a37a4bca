package org.zalvotix.vault.core

/**
 * Why the first Vault cannot be made yet, decided from the Keyring entry,
 * the named account and the pull's result.
 */
object VaultMaking {

    /** The reason the first Vault must wait, or null when it is safe to make.
     *  Takes the pull's result, not just a success flag, because "the server
     *  has no Keyring" is a different fact from "the Keyring did not
     *  arrive". */
    fun hold(
        hasEntry: Boolean,
        keyringKept: Boolean,
        accountEmail: String,
        pull: PullResult?,
    ): String? = when {
        // The first matching branch wins, so an existing entry or a named account is reported
        // before any pull outcome.
        hasEntry -> "the Keyring has its vault"
        accountEmail.isNotBlank() -> "the server names its vault account"
        // BLOCKED holds making even when keyringKept is false.
        pull == PullResult.BLOCKED -> "the Keyring kept there did not open"
        // A kept Keyring the pull has not taken in yet.
        keyringKept && pull == null -> "the Keyring kept there is not read yet"
        // NOTHING_KEPT only holds when keyringKept is set. Without it, the result is null and the
        // Vault may be made.
        keyringKept && pull == PullResult.NOTHING_KEPT ->
            "the server says it keeps a Keyring but gave none"
        else -> null
    }
}
