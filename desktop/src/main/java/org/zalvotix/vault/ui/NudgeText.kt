package org.zalvotix.vault.ui

object NudgeText {

    fun locked(): Nudge = Nudge(
        "Unlock ElbeRia",
        "ZalvoTix needs your server keys. Unlock to carry on.",
        "Unlock",
    )

    /**
     * Either case of a trailing s takes a bare apostrophe: "Atlas" gives "Atlas'", "Mira" gives
     * "Mira's".
     */
    fun possessive(name: String): String = if (name.endsWith("s") || name.endsWith("S")) "$name'" else "$name's"

    fun noVault(): Nudge = Nudge(
        "Set up ElbeRia",
        "ZalvoTix needs a vault for your server keys. Open ElbeRia to set it up.",
        "Open",
    )

    /**
     * The server name goes through possessive, so "Mira" and "disk password" read "Allow
     * ZalvoTix to read Mira's disk password?".
     */
    fun allow(what: String, server: String): Nudge = Nudge(
        "Allow ZalvoTix to read ${possessive(server)} $what?",
        "Open ElbeRia to allow or refuse.",
        "Open",
    )

    /** The words for a kind of stored item. */
    fun thing(kind: String): String = when (kind) {
        "key" -> "login key"
        "web" -> "saved login"
        "disk" -> "disk password"
        "root" -> "root password"
        "company" -> "key"
        else -> "saved item"
    }

    /** Asks whether an app may use ElbeRia; a blank name reads as "this app". */
    fun edition(name: String): Nudge = Nudge(
        "Allow ${name.ifBlank { "this app" }} to use ElbeRia?",
        "Open ElbeRia to allow or refuse.",
        "Open",
    )

    /** A question sent by an edition; its title is cut to 120 characters. */
    fun question(title: String): Nudge = Nudge(
        title.take(120),
        "Open ElbeRia to answer.",
        "Open",
    )

    /** The fallback nudge. */
    fun other(): Nudge = Nudge(
        "ZalvoTix needs ElbeRia",
        "Open ElbeRia to carry on.",
        "Open",
    )
}
