package org.elberia.desktop

/** Пункт контекстного меню трея. */
sealed class TrayEntry {
    /**
     * Items default to enabled with a no-op click, so plain labels need only text.
     */
    class Item(val text: String, val enabled: Boolean = true, val onClick: () -> Unit = {}) : TrayEntry()
    object Separator : TrayEntry()
}
