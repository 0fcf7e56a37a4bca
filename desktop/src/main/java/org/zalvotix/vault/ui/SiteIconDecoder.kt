package org.zalvotix.vault.ui

import androidx.compose.ui.graphics.ImageBitmap

/** A reference to [VaultPlatform.decodeImage] on a held platform. */
private class SiteIconDecoder(private val p: org.zalvotix.vault.ui.VaultPlatform) :
    (ByteArray) -> ImageBitmap? {
    /**
     * The default platform always yields null, so callers must cope with no icon.
     */
    override fun invoke(bytes: ByteArray) = p.decodeImage(bytes)
}
