package org.zalvotix.vault.core

/** The six types of item a vault holds, worded singular and plural. */
enum class ItemType(val one: String, val many: String) {
    SSH_KEY("SSH key", "SSH keys"),
    LOGIN("login", "logins"),
    PASSWORD("password", "passwords"),
    CARD("card", "cards"),
    IDENTITY("identity", "identities"),
    NOTE("note", "notes");

    /**
     * Only exactly 1 takes the singular, so 0 reads "0 notes".
     */
    fun count(n: Int): String = "$n " + if (n == 1) one else many
}
