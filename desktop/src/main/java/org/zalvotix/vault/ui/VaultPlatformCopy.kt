/*
 * Wraps VaultPlatform as a plain string function that forwards to copy.
 */
package org.zalvotix.vault.ui

private class VaultPlatformCopy(private val platform: VaultPlatform) : (String) -> Unit {

    override fun invoke(text: String) {
        platform.copy(text)
    }
}
