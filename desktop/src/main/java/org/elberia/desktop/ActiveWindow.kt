package org.elberia.desktop

import kotlin.Pair

/**
 * The window the user is working in.
 */
interface ActiveWindow {
    /** Two strings describing the front window, or null when they cannot be read. */
    fun read(): Pair<String, String>?
}
