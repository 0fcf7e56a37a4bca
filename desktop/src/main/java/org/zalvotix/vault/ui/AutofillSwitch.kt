package org.zalvotix.vault.ui

/**
 * Whether the system autofills with this app, and how to turn it on.
 */
interface AutofillSwitch {
    /** Whether the system supports autofill at all. */
    val supported: Boolean

    /** Whether ElbeRia is the autofill service the system uses. */
    val isOn: Boolean

    /** Start turning it on for the user. */
    fun open()

    /** The browser whose switch is needed, if any. */
    val browserName: String? get() = null

    /** Open that browser's settings. */
    fun openBrowser() = Unit

    /** The installed browsers with their third-party mode. */
    fun browsers(): List<AutofillPrompt.Installed> = emptyList()
}
