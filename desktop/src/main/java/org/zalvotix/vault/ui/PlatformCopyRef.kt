package org.zalvotix.vault.ui

/**
 * Holds VaultPlatform::copy as a plain function value taking the platform and the text to copy.
 */
internal val PlatformCopyRef: Function2<VaultPlatform, String, Unit> = VaultPlatform::copy
