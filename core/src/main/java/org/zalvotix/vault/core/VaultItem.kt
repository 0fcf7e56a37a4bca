package org.zalvotix.vault.core

/** One Vault item, decrypted and ready to show / edit. */
data class VaultItem(
    val id: String,
    val kind: Kind,
    /** Plaintext display name. */
    val name: String,
    /** The main secret — password, note body, card number. */
    val secret: String = "",
    /** The login name / account id the secret is used with. */
    val username: String = "",
    /** The site or sign-in page it is used at / for. */
    val uri: String = "",
    val notes: String = "",
    /** The account half of the sign-in, kept apart from [uri] (the site).
     *  Empty when not split out. */
    val account: String = "",
    /** The server's revision marker for this item. */
    val revision: String = "",
    /** The two-factor (TOTP) value. Empty = none. */
    val totp: String = "",
    /** Extra site addresses beyond [uri]. Empty = the single [uri] only. */
    val moreUris: List<String> = emptyList(),
    /** Opaque round-trip data a kind carries beyond the fields above. */
    val data: Map<String, String> = emptyMap(),
    /** User-added custom name/value fields. Empty = only the standard fields. */
    val fields: List<CustomField> = emptyList(),
    /** Marked as one of the user's favourites. */
    val favorite: Boolean = false,
    /** The folder the item sits in. Empty = in root. */
    val folderId: String = "",
    /** The item's own encryption key. Empty = none. */
    val itemKey: String = "",
    /** The organisation owning an org item. Empty = personal. */
    val orgId: String = "",
    /** The system fields (lv-prefixed keys), kept untouched. Known ones are
     *  named below; unknown ones still survive. */
    val sys: Map<String, String> = emptyMap(),
) {
    /* The named accessors are the one spelling screens use for the
     * system keys. */

    /** Cross-server item identity. */
    val ref: String get() = sys["lv-ref"].orEmpty()

    /** The item's group label. */
    val group: String get() = sys["lv-group"].orEmpty()

    /** True when the item's status is "retired". */
    val retired: Boolean get() = sys["lv-status"] == "retired"

    /** Any value but the empty string means Tidied. */
    val tidied: Boolean get() = sys["lv-tidy"].orEmpty().isNotEmpty()

    /** The Tidy level, 0 when this item was not tidied. A stamp that carries
     *  no number reads as level 1. */
    val tidyLevel: Int get() {
        // A missing key and an empty value both count as not tidied, matching tidied.
        val v = sys["lv-tidy"].orEmpty()
        // Worked values: "3" reads as 3, "yes" reads as 1 because it does not parse, and "" reads
        // as 0. A negative number such as "-2" parses and is returned as it stands.
        return if (v.isEmpty()) 0 else v.toIntOrNull() ?: 1
    }

    /** Where the item lived before a Tidy moved it. */
    val was: String get() = sys["lv-was"].orEmpty()

    /** True for server items and for items carrying a group or a ref. */
    val isSystem: Boolean
        get() = kind.isServerItem || group.isNotEmpty() || ref.isNotEmpty()

    /** The same item with more system fields set, merged into [sys] rather
     *  than replacing it. */
    fun withSys(vararg pairs: Pair<String, String>): VaultItem =
        copy(sys = sys + pairs)

    /** Every site this sign-in is used at (the main [uri] plus [moreUris]),
     *  blanks dropped. */
    val sites: List<String> get() = buildList {
        // The main uri goes first, so it always leads the list when it is not blank. The filter
        // runs after both are added, so a blank uri is dropped too. For example, uri "" with
        // moreUris ["x", " ", "x"] gives ["x", "x"]. Duplicates are kept.
        add(uri); addAll(moreUris)
    }.filter { it.isNotBlank() }

    /** True for an item whose id marks it as local. */
    val isLocal: Boolean get() = id.startsWith("local-")

    /** Read an opaque [data] field, "" when absent. */
    fun d(key: String): String = data[key].orEmpty()

    /** Compare the item's content, ignoring id, revision, folderId, itemKey
     *  and orgId. */
    fun sameContent(o: VaultItem): Boolean =
        kind == o.kind && name == o.name && secret == o.secret &&
            username == o.username && uri == o.uri &&
            notes == o.notes && account == o.account &&
            totp == o.totp && moreUris == o.moreUris &&
            data == o.data && fields == o.fields &&
            favorite == o.favorite && sys == o.sys
}
