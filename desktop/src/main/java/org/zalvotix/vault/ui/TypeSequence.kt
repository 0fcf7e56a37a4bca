package org.zalvotix.vault.ui

/**
 * Turns a credential into the ordered key events typed into the focused window:
 * username, <Tab>, password, optionally <Enter>.
 */
object TypeSequence {
    fun build(username: String, password: String, pressEnter: Boolean): List<TypeStep> {
        val steps = mutableListOf<TypeStep>()
        if (username.isNotEmpty()) steps += TypeStep.Text(username)
        // Tab only goes between two typed fields, so a lone password goes into the field that
        // already has focus.
        if (username.isNotEmpty() && password.isNotEmpty()) {
            // Short pause after <Tab> so the next field is focused before the password is typed.
            steps += TypeStep.Tab
            steps += TypeStep.Pause(120)
        }
        if (password.isNotEmpty()) steps += TypeStep.Text(password)
        // Two empty fields give an empty list, with no Enter either.
        if (pressEnter && (username.isNotEmpty() || password.isNotEmpty())) {
            steps += TypeStep.Pause(80)
            steps += TypeStep.Enter
        }
        return steps
    }

    /** X11 keysyms for the special keys. */
    const val TAB = 0xff09
    const val RETURN = 0xff0d

    /** X11 keysyms for the codepoints of [text]: special keys, Latin-1 directly, otherwise the
     *  Unicode keysym range (0x01000000 + codepoint). Other control characters are skipped. */
    fun keysyms(text: String): List<Int> = buildList {
        var i = 0
        while (i < text.length) {
            val codePoint = text.codePointAt(i)
            // Step by the code point's char count, so a surrogate pair gives one keysym: U+1F600
            // becomes 0x0101F600.
            i += Character.charCount(codePoint)
            val sym = when {
                // Both LF and CR map to Return, so "\r\n" presses Return twice.
                codePoint == 0x0A || codePoint == 0x0D -> RETURN
                codePoint == 0x09 -> TAB
                codePoint in 0x20..0x7E -> codePoint
                codePoint in 0xA0..0xFF -> codePoint
                // This skips the add below. 0x7F to 0x9F are not caught here and get Unicode
                // keysyms.
                codePoint < 0x20 -> continue
                else -> 0x01000000 + codePoint
            }
            add(sym)
        }
    }
}
