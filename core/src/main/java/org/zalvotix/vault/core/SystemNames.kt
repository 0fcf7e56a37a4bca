package org.zalvotix.vault.core

/**
 * The naming used for system items, decided once, here.
 *
 * Some of your vault is not data you keep - it is data the app keeps, the key that unlocks a
 * server, the root password, the provider key a backup job spends. Those items have a stable
 * ID - the ref - because the rest of the code finds them by it. So this file answers, for any
 * system item, what it is called and which group it belongs in.
 */
object SystemNames {

    const val STANDBY_REF = "standby-list"
    const val MACHINES_REF = "machine-pins"

    private val spareId = Regex("^.+:[0-9a-f]{8}$")

    /**
     * Cloud providers, so their API key can be called by the brand people recognise. An
     * unmapped company is called whatever its ID says, capitalised.
     */
    private val companies = mapOf(
        "hetzner" to "Hetzner", "upcloud" to "UpCloud", "contabo" to "Contabo",
        "alphavps" to "Alpha VPS", "alpha" to "Alpha VPS", "njalla" to "Njalla",
        "desec" to "deSEC", "ovh" to "OVHcloud", "ovhcloud" to "OVHcloud",
    )

    /** The brand for a company ID. */
    fun company(id: String): String {
        // The lookup ignores case, spaces and punctuation, so "Alpha-VPS" and "OVH Cloud" both
        // find a brand. The fallback keeps the trimmed ID as typed and only capitalises its first
        // letter.
        val known = companies[id.lowercase().filter { it.isLetterOrDigit() }]
        return known ?: id.trim().replaceFirstChar { it.uppercase() }
    }

    /** A spare is saved as `<IP>:<id>` beside the key, and no server ever has that name. */
    fun isSpare(label: String): Boolean =
        spareId.matches(label.trim()) || KeyLabel.parse(label)?.spare == true

    /**
     * The ref of a system item. Null for everything that is not one. Company keys key on the
     * ACCOUNT they name; [label] is the fallback for a record saved without its account.
     */
    fun refOf(kind: Kind, label: String, account: String = ""): String? = when (kind) {
        // A blank label gives null, so the item is not treated as a system item.
        Kind.SERVER_KEY, Kind.SPARE_KEY -> label.trim().ifEmpty { null }
        Kind.DISK -> if (label.trim().endsWith(":pending")) "disk:pending" else "disk"
        Kind.ROOT -> "root"
        // The account wins over the label. When both are blank the item is not a system item.
        Kind.COMPANY_KEY -> account.trim().ifEmpty { label.trim().ifEmpty { null } }
        Kind.RECORD -> label.trim().ifEmpty { null }
        else -> null
    }

    /**
     * Company keys scoped to a SERVER: the item exists because of one server, so its name has
     * to keep a trace of that server.
     */
    private val PER_SERVER = setOf(
        "backupkeys", "storagebox", "hztest", "lpwebui", "librebackup",
    )

    /**
     * The server an item's NAME must keep a trace of - its account when scoped, its key when a
     * sign-in. Null when neither.
     */
    fun serverIdOf(kind: Kind, ref: String): String? = when (kind) {
        Kind.SERVER_KEY -> (if (spareId.matches(ref)) ref.substringBeforeLast(':') else ref).ifBlank { null }
        Kind.COMPANY_KEY -> {
            // Only the part before the first colon picks the scope. "backupkeys:srv1" yields
            // "srv1", and a scoped ref with no colon yields null.
            val head = ref.substringBefore(':').lowercase()
            if (head in PER_SERVER) ref.substringAfter(':', "").ifBlank { null } else null
        }
        else -> null
    }

    /**
     * " for <server>" when the item is scoped to one this vault no longer holds, else empty.
     */
    fun suffix(kind: Kind, ref: String, ctx: TidyContext): String {
        val id = serverIdOf(kind, ref) ?: return ""
        if (id in ctx.ownIds) return ""
        // An unknown or blank server name gives no suffix rather than a bare " for ".
        return ctx.nameOf(id)?.takeIf { it.isNotBlank() }?.let { " for $it" } ?: ""
    }

    /** Tagged so it can be told apart, and so two retirees never collide; numbered when taken. */
    fun tagged(base: String, tag: String, taken: Set<String>): String {
        var n = 1
        while (true) {
            // The first try carries no number: "Root password (retired)", then "Root password
            // (retired 2)".
            val c = if (n == 1) "$base ($tag)" else "$base ($tag $n)"
            // Only the candidate is lowercased, so [taken] must already hold lowercase names or a
            // clash is missed.
            if (c.lowercase() !in taken) return c
            n++
        }
    }

    /** The ref, group and name of a system item; null when it is not one. */
    fun naming(kind: Kind, name: String, account: String = ""): Naming? {
        val ref = refOf(kind, name, account) ?: return null
        return when (kind) {
            Kind.SERVER_KEY -> Naming(ref, SysGroup.ACCESS, if (isSpare(name)) "Spare sign-in key" else "Sign-in key")
            Kind.SPARE_KEY -> Naming(ref, SysGroup.ACCESS, "Spare key")
            Kind.DISK -> Naming(ref, SysGroup.ACCESS, if (ref == "disk:pending") "New disk unlock password" else "Disk unlock password")
            Kind.ROOT -> Naming(ref, SysGroup.ACCESS, "Root password")
            Kind.COMPANY_KEY -> company(ref, name)
            // A blank name falls back to the kind's title.
            Kind.RECORD -> Naming(ref, SysGroup.SETTINGS, name.trim().ifEmpty { kind.title })
            else -> null
        }
    }

    /**
     * What a company key ID is used by - also the group, because that is what the id decides.
     *
     * A key the company list does not know is called what its label already calls it -
     * renaming something when we do not know what it is is how a label gets lost.
     */
    private fun company(id: String, oldName: String): Naming = when (id.substringBefore(':').lowercase()) {
        "provider" -> Naming(id, SysGroup.HOSTING, company(id.substringAfter(':', "").substringBefore(':')) + " API key")
        "storagebox" -> Naming(id, SysGroup.HOSTING, "Storage Box password")
        "ovh" -> Naming(id, SysGroup.HOSTING, "OVHcloud API key")
        "hztest" -> Naming(id, SysGroup.HOSTING, "Hetzner test token")
        "backupkeys" -> Naming(id, SysGroup.BACKUPS, "Backup keys")
        "librebackup" -> Naming(id, SysGroup.BACKUPS, "Backup Server sign-in")
        "lpwebui" -> Naming(id, SysGroup.ACCESS, "ZalvoTix web login")
        else -> {
            val c = id.lowercase().filter { it.isLetterOrDigit() }
            // An unprefixed ID such as "Hetzner" still gets its brand, here "Hetzner API key".
            if (c in companies) Naming(id, SysGroup.HOSTING, "${company(id)} API key")
            else Naming(id, SysGroup.HOSTING, oldName.trim().ifEmpty { "Company key" }.replaceFirstChar { it.uppercase() })
        }
    }

    /** Which group an item belongs in: its own group, else a standard one by ref. */
    fun groupOf(i: VaultItem): SysGroup? =
        SysGroup.of(i.group)
            ?: if (i.kind.isServerItem) naming(i.kind, i.ref.ifEmpty { i.name }, i.account)?.group else null

    /** [base], numbered from 2 when its lowercase form is already taken. */
    fun unique(base: String, taken: Set<String>): String {
        if (base.lowercase() !in taken) return base
        var n = 2
        while ((base + " " + n).lowercase() in taken) n++
        return base + " " + n
    }

    /** What the item is, by its type, capitalised; a note is a secure note. */
    fun typeWord(i: VaultItem): String =
        if (i.kind.type == ItemType.NOTE) "Secure note" else i.kind.type.one.replaceFirstChar { it.uppercase() }

    /**
     * The single fact that marks the item in a listing: a key's words, a login's user name or
     * else its first site's host, a card's brand and last four digits, an identity's name or
     * else its e-mail.
     */
    fun fact(i: VaultItem): String? = when (i.kind) {
        Kind.SERVER_KEY, Kind.SPARE_KEY -> ItemText.keyLabel(i)?.words
        Kind.LOGIN -> i.username.takeIf { it.isNotBlank() } ?: i.sites.firstOrNull()?.let(ItemText::host)
        // Only the digits of the number count, so "4111 1111 1111 1234" with brand "Visa" gives
        // "Visa •••• 1234". An empty number is left out.
        Kind.CARD -> listOf(i.d("brand"), i.d("number").takeIf { it.isNotEmpty() }?.let { "•••• " + it.filter(Char::isDigit).takeLast(4) })
            .mapNotNull { it }.filter { it.isNotBlank() }.joinToString(" ").ifBlank { null }
        Kind.IDENTITY -> listOf(i.d("firstName"), i.d("lastName")).filter { it.isNotBlank() }.joinToString(" ").ifBlank { null }
            ?: i.d("email").takeIf { it.isNotBlank() }
        else -> null
    }

    /**
     * A new system item, named, grouped and filed the way the tidier would have it.
     */
    fun fresh(vault: ServerVault, kind: Kind, label: String, account: String, secret: String, ctx: TidyContext = TidyContext.NONE): VaultItem {
        val base = VaultItem("", kind, label, secret, account = account)
        // A kind with no naming comes back unnamed, unfiled and without system fields.
        val n = naming(kind, label, account) ?: return base
        // This ID only lets this candidate's change be picked out of the plan. The returned item
        // keeps base's empty ID.
        val cand = base.copy(
            id = "\u0000new",
            sys = mapOf("lv-ref" to n.ref, "lv-group" to n.group.code),
        )
        // Planning over the whole vault plus the candidate lets Tidy judge name clashes and
        // retirement against the items already there.
        val change = Tidy.plan(vault.items() + cand, ctx).firstOrNull { it.item.id == cand.id }
        val folder = vault.folderId(n.group.title, !vault.offline)
        // A RETIRED item gets its tag through Tidy like any other, and lv-tidy is only
        // claimed when there IS a folder to move it to.
        return base.copy(
            name = change?.name ?: n.name,
            folderId = folder.orEmpty(),
            sys = cand.sys + (if (change?.retired == true) mapOf("lv-status" to "retired") else emptyMap()) +
                (if (folder != null) mapOf("lv-tidy" to "2") else emptyMap()),
        )
    }
}
