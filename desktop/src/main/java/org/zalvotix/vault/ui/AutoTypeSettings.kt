package org.zalvotix.vault.ui

/**
 * What the Settings page reads and changes about auto-type on a desktop.
 */
interface AutoTypeSettings {
    /** The current shortcut. */
    val shortcut: String

    /** Whether Enter is also pressed after typing. */
    val pressEnter: Boolean

    /** Whether typing is ready to use. */
    val readiness: FillReadiness

    /** Which desktop this is. */
    val desktop: String

    /**
     * Set the shortcut.
     *
     * @return whether it took.
     */
    fun setShortcut(s: Shortcut): Boolean

    /** Turn pressing Enter after typing on or off. */
    fun setPressEnter(on: Boolean)

    /** Open whatever grants the permission to type. */
    fun allowTyping()

    /** Whether the shortcut is this app's own. True unless a desktop
     *  says otherwise. */
    val ownShortcut: Boolean get() = true

    /** The command the Settings page may offer; none by default. */
    val command: String? get() = null
}
