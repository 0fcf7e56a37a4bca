package org.zalvotix.vault.ui

import androidx.compose.ui.graphics.ImageBitmap

import java.io.File

/**
 * This is what the vault UI asks of its host platform. Only dataDir, copy, saveText and openText
 * lack defaults. Sharing and printing fall back to saveText, and saveBytes reports false unless
 * overridden. Device wrapping passes text through by default, so unwrapForDevice returns null only
 * from an override. Autofill, auto-type and browser door settings are null where the platform
 * lacks them.
 */
interface VaultPlatform {
    /** Where the app keeps its files. */
    val dataDir: File

    /** The platform's name; "linux" by default. */
    val osName: String get() = "linux"

    /** Put text on the system clipboard. */
    fun copy(text: String)

    /** Save text under a name; then is told whether it worked. */
    fun saveText(name: String, text: String, then: (Boolean) -> Unit)

    /** Share text; by default it is saved like [saveText]. */
    fun shareText(name: String, text: String, then: (Boolean) -> Unit) = saveText(name, text, then)

    /** Let the user open a text, handed to then. */
    fun openText(then: (String?) -> Unit)

    /** Save bytes under a name; not supported by default, so then gets false. */
    fun saveBytes(name: String, bytes: ByteArray, then: (Boolean) -> Unit) = then(false)

    /** Print a self-contained HTML document; by default it is saved like [saveText]. */
    fun printHtml(name: String, html: String, then: (Boolean) -> Unit) = saveText(name, html, then)

    /** Bring this copy of the Vault forward. Does nothing by default. */
    fun bringForward(nudge: Nudge? = null) {}
    /** Go back one step. Does nothing by default. */
    fun goBack() {}
    /** The default for the auto-lock setting, in minutes. */
    val defaultAutoLockMinutes: Int get() = 60
    /** Whether the PIN is asked again after a restart by default. */
    val pinAskAfterRestartByDefault: Boolean get() = true
    /** Whether the app is kept fresh while off-screen. */
    val keepsFreshOffScreen: Boolean get() = false

    /** Wrap text for this device; passes it through by default. */
    fun wrapForDevice(text: String): String = text
    /** Unwrap device-wrapped text, or null if it can't be unwrapped. Passes it through
     *  by default. */
    fun unwrapForDevice(text: String): String? = text

    /** Decode raw image bytes into an ImageBitmap, or null; null by default. */
    fun decodeImage(bytes: ByteArray): ImageBitmap? = null

    /** The autofill switch, where the platform has one. */
    val autofill: AutofillSwitch? get() = null
    /** The auto-type settings, where the platform has them. */
    val autoType: AutoTypeSettings? get() = null
    /** The browser door settings, where the platform has them. */
    val browserDoor: BrowserDoorSettings? get() = null
}
