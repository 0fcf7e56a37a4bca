package org.elberia.desktop

/**
 * A browser the fill point names, with its user directory and its system folder name.
 *
 * @param notes plain sentences carried into the unavailable state.
 */
class DoorBrowser(
    val name: String,
    val userDir: String,
    val systemFolder: String,
    val notes: List<String>,
)
