package org.zalvotix.vault.ui

/**
 * Holds VaultPlatform::copy as a plain function value taking the platform and the text to copy.
 */
internal val PlatformCopyRefVar: Function2<VaultPlatform, String, Unit> = VaultPlatform::copy
