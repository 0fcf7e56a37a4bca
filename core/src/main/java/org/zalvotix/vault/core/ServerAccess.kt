package org.zalvotix.vault.core

/** Opens a server's vault and turns each outcome into what the user is shown. */
class ServerAccess(
    val vault: ServerVault,
    private val keyring: Keyring?, // null = no Keyring
) {
    /**
     * Counts refusals since the last success or the last saved-password refusal; from 3 on, the
     * prompt carries the hint.
     */
    var attempts = 0
        private set

    // When true, a refused saved password waits for the account instead of prompting.
    var awaitAccount: () -> Boolean = { false }

    fun openFromConnector(): Access {
        val entry = keyring?.server(vault.config.id)
        val pw = entry?.password
        if (pw != null) {
            val r = result(vault.open(pw), typed = null)
            // onCopy null means the server itself refused rather than a local copy; only then may
            // it wait for the account.
            if (r is Access.NeedsPassword && r.onCopy == null && awaitAccount()) {
                attempts = 0
                KeyLog.info("vault ${vault.config.id}: waiting for its account")
                return Access.WaitingForAccount
            }
            // The stored password stopped working: prompt for it.
            return if (r is Access.NeedsPassword) {
                // Reset so a refused saved password does not count toward the hint.
                attempts = 0
                KeyLog.info("vault ${vault.config.id}: needs its password, the saved password was refused")
                needsPassword(onCopy = r.onCopy)
            } else r
        }
        // Log which of the two it was.
        KeyLog.info("vault ${vault.config.id}: needs its password, ${if (entry == null) "no Keyring entry" else "the entry has no saved password"}")
        return needsPassword()
    }

    fun type(password: String, twoStepCode: String? = null): Access =
        result(vault.open(password, twoStepCode), typed = password)

    /** Opens with the saved password and the two-step code. */
    fun withCode(code: String): Access = keyring?.server(vault.config.id)?.password
        ?.let { result(vault.open(it, twoStepCode = code), typed = null) }
        ?: needsPassword()

    fun retry(): Access? {
        // Any refusal blocks retry until a successful open resets attempts to 0.
        if (attempts > 0) return null // only while no password was refused
        val o = vault.retry() ?: return null
        if (o is Open.Online) return Access.Opened(cached = false, healReport = o.report)
        return result(o, typed = null)
    }

    private fun needsPassword(onCopy: String? = null) = Access.NeedsPassword(
        attempts, if (attempts >= 3) "Find it on your Server passwords sheet" else null, onCopy,
    )

    private fun result(open: Open, typed: String?): Access = when (open) {
        is Open.Online -> { attempts = 0; // a typed password is saved to the Keyring
            if (typed != null && keyring != null) {
                // Read before the write so the comparison below sees the old value; with no entry
                // it is null, so any typed password reports Fixed.
                val prior = keyring.server(vault.config.id)?.password
                if (keyring.server(vault.config.id) == null) keyring.put(
                    ConnServer(
                        vault.config.id, vault.config.name, listOf(vault.config.address), vault.config.email, typed,
                    )
                ) else keyring.setPassword(vault.config.id, typed)
                if (prior != typed) Access.Fixed("Fixed: the ElbeRia Keyring now has the new password")
                else Access.Opened(cached = false, healReport = open.report)
            } else Access.Opened(cached = false, healReport = open.report) }
        is Open.Offline -> Access.Opened(cached = true, healReport = null, viaCopy = open.viaCopy, copyAt = open.copyAt)
        is Open.NeedsCode -> Access.NeedsCode(false, open.totp)
        is Open.WrongCode -> Access.NeedsCode(rejected = true)
        is Open.Unreachable -> Access.Unreachable(cached = false)
        is Open.WrongPassword -> { attempts++; needsPassword() }
        is Open.WrongOnCopy -> { attempts++; needsPassword(onCopy = open.name) }
        is Open.Refused -> Access.Problem(open.message)
        is Open.NotInvited -> Access.NotInvited
    }

    companion object {
        /** Creates a new Keyring in [store] under the main password [newMain]. */
        fun rebuild(
            store: ConnectorStore, newMain: String,
            iterations: Int = DEFAULT_ITERATIONS,
        ): Keyring = Keyring.create(store, newMain, iterations)

        /** Puts the server of [config] into the Keyring under its own id, with [password]. */
        fun addBack(keyring: Keyring, config: ServerConfig, password: String) {
            keyring.put(
                ConnServer(
                    config.id, config.name, listOf(config.address), config.email, password,
                ),
            )
        }
    }
}
