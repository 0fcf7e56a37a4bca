package org.zalvotix.vault.ui

/**
 * The words shown when the ZalvoTix app asks to use a vault key.
 */
object KeyWords {
    fun title(name: String) = "Let ZalvoTix use your key for $name?"

    /**
     * The first letter is lowercased only when the second letter is lowercase, so "Sync now"
     * becomes "sync now" but "SSH login" stays.
     */
    fun body(
        name: String,
        task: String,
    ): String {
        // Drop a trailing period and a leading "to " so the sentence doesn't
        // repeat them; a generic task description is left out entirely.
        val t =
            task.trim().trimEnd('.').removePrefix("to ").trim()
                .takeIf { it.isNotBlank() && !it.equals("A task in the ZalvoTix app", ignoreCase = true) }
                ?.let { first -> if (first.length > 1 && first[1].isLowerCase()) first.replaceFirstChar { it.lowercaseChar() } else first }
        // A blank or generic task leaves just "…log in to $name."
        return "The ZalvoTix app on this device wants to log in to $name" +
            (if (t != null) " to $t" else "") + "."
    }
}
