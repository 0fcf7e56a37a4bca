package org.zalvotix.vault.core

/**
 * What an .lvault file carries: the Keyring, the vaults, or both.
 *
 * Written to the file as [code], a word rather than a number.
 */
enum class LvaultKind(val code: String, val words: String) {
    /**
     * These codes are written into files; changing one leaves existing files unreadable.
     */
    KEYRING("keyring", "Your ElbeRia Keyring"),
    VAULTS("vaults", "The contents of your vaults"),
    BOTH("both", "Your Keyring and the contents of your vaults"),
    ;

    /**
     * An unknown or null code gives null.
     */
    companion object { fun of(code: String?): LvaultKind? = entries.firstOrNull { it.code == code } }
}
