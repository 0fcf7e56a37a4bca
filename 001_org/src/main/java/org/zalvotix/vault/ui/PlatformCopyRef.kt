package org.zalvotix.vault.ui

/**
 * Holds VaultPlatform::copy as a plain function value taking the text to copy.
 */
internal val PlatformCopyRefVar: Function1<String, Unit> = VaultPlatform::copy
