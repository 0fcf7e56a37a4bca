package org.zalvotix.vault.core

/** The kinds of item, each with its stored code and shown title. */
enum class Kind(val code: String, val title: String) {
    DISK("disk", "Disk password"),
    ROOT("root", "Root password"),
    SPARE_KEY("spare", "Spare key"),
    RECORD("record", "Server record"),
    COMPANY_KEY("company", "Company key"),
    SERVER_KEY("serverkey", "Login key"),
    LOGIN("login", "Login"),
    NOTE("note", "Secure note"),
    CARD("card", "Card"),
    IDENTITY("identity", "Identity"),
    SSH_KEY("ssh", "SSH key"),
    ;

    val isServerItem: Boolean get() = this in SERVER_KINDS

    /** The cipher type number this kind is stored as. */
    val cipherType: Int
        get() = when (this) {
            // Every kind not listed, including all server kinds and NOTE, is stored as 2.
            LOGIN -> 1
            CARD -> 3
            IDENTITY -> 4
            SSH_KEY -> 5
            else -> 2
        }

    /** The item type this kind is shown as. */
    val type: ItemType
        get() = when (this) {
            LOGIN -> ItemType.LOGIN
            CARD -> ItemType.CARD
            IDENTITY -> ItemType.IDENTITY
            // The when has no else, so a new entry must be given a type here.
            SSH_KEY, SPARE_KEY, SERVER_KEY -> ItemType.SSH_KEY
            DISK, ROOT, COMPANY_KEY -> ItemType.PASSWORD
            NOTE, RECORD -> ItemType.NOTE
        }

    companion object {
        val SERVER_KINDS = setOf(DISK, ROOT, SPARE_KEY, RECORD, COMPANY_KEY, SERVER_KEY)

        /** Kinds that can be added; none of them is a server item. */
        val ADDABLE = listOf(LOGIN, SSH_KEY, CARD, IDENTITY, NOTE)

        /**
         * A null or unknown code falls back to NOTE.
         */
        fun of(code: String?) = entries.firstOrNull { it.code == code } ?: NOTE
    }
}
