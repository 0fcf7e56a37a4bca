package org.elberia.desktop

/** An entry in the tray's context menu. */
sealed class TrayEntry {
    /**
     * Items default to enabled with a no-op click, so plain labels need only text.
     */
    class Item(val text: String, val enabled: Boolean = true, val onClick: () -> Unit = {}) : TrayEntry()
    object Separator : TrayEntry()
}
