package org.zalvotix.vault.ui

/**
 * The trigger for the tray's start/stop-capture action.
 *
 * One type serves both backends:
 *  • **Wayland** — the GlobalShortcuts portal, whose trigger string is built by
 *    [portalTrigger].
 *  • **X11** — a [Shortcut] is converted to a Qt combined key code by [qtKey].
 */
data class Shortcut(
    val ctrl: Boolean,
    val alt: Boolean,
    val shift: Boolean,
    val meta: Boolean,
    /** Upper-case letter/digit, "F1".."F12", or "Space". */
    val key: String,
) {
    /** Human-readable form, e.g. "Ctrl+Alt+V", for the settings panel. */
    override fun toString(): String = buildList {
        if (ctrl) add("Ctrl")
        if (alt) add("Alt")
        if (shift) add("Shift")
        if (meta) add("Meta")
        add(key)
    }.joinToString("+")

    /**
     * Qt's combined key code for this shortcut: `(modifier bits) | key`.
     * The modifier bits are Qt's values (ShiftModifier=0x02000000,
     * ControlModifier=0x04000000, AltModifier=0x08000000,
     * MetaModifier=0x10000000); the key part comes from [qtCode].
     */
    fun qtKey(): Int =
        (if (ctrl) 0x04000000 else 0) or
            (if (alt) 0x08000000 else 0) or
            (if (shift) 0x02000000 else 0) or
            (if (meta) 0x10000000 else 0) or
            /**
             * Ctrl+Alt+V gives 0x04000000 | 0x08000000 | 0x56 = 0x0C000056.
             */
            qtCode(key)

    /** The XDG shortcuts "preferred_trigger" string, e.g. "CTRL+ALT+v". */
    fun portalTrigger(): String = buildList {
        if (ctrl) add("CTRL")
        if (alt) add("ALT")
        if (shift) add("SHIFT")
        if (meta) add("LOGO")
        // Single letters/digits are lowercased; named keys like F1 are passed as-is.
        add(if (key.length == 1) key.lowercase() else key)
    }.joinToString("+")

    companion object {
        /** The out-of-the-box default: Ctrl+Alt+V. */
        val DEFAULT = Shortcut(ctrl = true, alt = true, shift = false, meta = false, key = "V")

        // Accepts F1 to F12 only; F0, F13 and F01 fail.
        private val FKEY = Regex("F([1-9]|1[0-2])")

        private fun validKey(k: String): Boolean =
            (k.length == 1 && k[0] in 'A'..'Z') ||
                (k.length == 1 && k[0] in '0'..'9') ||
                k.matches(FKEY) ||
                k == "Space"

        /**
         * The Qt key code for a key token. A single letter or digit is its own
         * character code (A-Z = 0x41.., 0-9 = 0x30..), Space is 0x20, and
         * F1..F12 map to 0x01000030...
         */
        private fun qtCode(k: String): Int = when {
            // Expects a token that passed validKey, so letters are already upper-case. Anything
            // that is neither one character nor Space is read as F1..F12, so F5 gives 0x01000034.
            k.length == 1 -> k[0].code
            k == "Space" -> 0x20
            else -> 0x01000030 + (k.substring(1).toInt() - 1)
        }

        /**
         * Parses a saved "Ctrl+Alt+V" back into a [Shortcut]. Returns null if it
         * isn't a chord this app accepts (missing modifier, unknown modifier or key).
         *
         * Modifier aliases are accepted: `control` means `ctrl`, and `super`,
         * `logo` and `win` mean `meta`.
         */
        fun parse(text: String): Shortcut? {
            // Empty segments are dropped, so "Ctrl++V" reads as "Ctrl+V" and a blank string yields
            // null below.
            val parts = text.split('+').map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.isEmpty()) return null
            var ctrl = false
            var alt = false
            var shift = false
            var meta = false
            // Every token but the last must be a modifier. Repeats such as "Ctrl+Ctrl+V" are
            // accepted, and a lone "F5" has no modifiers at all.
            for (p in parts.dropLast(1)) {
                when (p.lowercase()) {
                    "ctrl", "control" -> ctrl = true
                    "alt" -> alt = true
                    "shift" -> shift = true
                    "meta", "super", "logo", "win" -> meta = true
                    else -> return null
                }
            }
            val keyRaw = parts.last()
            // A single letter is stored upper-case (so portalTrigger() can lowercase
            // it cleanly); a word key is normalised case-insensitively ("space" ==
            // "Space") so a hand-edited value matches validKey's canonical form.
            val key = if (keyRaw.length == 1) keyRaw.uppercase() else {
                // Other word keys are upper-cased, so "f5" becomes "F5" before validation.
                if (keyRaw.equals("space", ignoreCase = true)) "Space" else keyRaw.uppercase()
            }
            if (!validKey(key)) return null
            val s = Shortcut(ctrl, alt, shift, meta, key)
            // Must carry Ctrl, Alt or Meta (Shift alone is not enough), or be a function key.
            val ok = ctrl || alt || meta || key.matches(Regex("F\\d+"))
            // Shift alone is rejected unless the key is a function key, so "Shift+F5" and "F5"
            // parse while "Shift+V" and "V" give null.
            return if (ok) s else null
        }
    }
}
