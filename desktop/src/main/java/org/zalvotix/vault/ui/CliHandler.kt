package org.zalvotix.vault.ui

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.app.ServerKey
import org.zalvotix.vault.core.AgentKeys
import org.zalvotix.vault.core.CustomField
import org.zalvotix.vault.core.FileNote
import org.zalvotix.vault.core.Generator
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.SystemNames
import org.zalvotix.vault.core.VaultItem

/**
 * Handles the requests of the `elberia` command-line tool: it saves a login, an SSH key or a
 * file as a note, or tells when an entry last changed. Unless saves are currently granted, the
 * user is asked in a dialog first.
 *
 * All calls into the app go through [CliPort].
 */
class CliHandler internal constructor(
    private val port: CliPort,
    private val grants: CliGrants,
    /** Replaceable so a test can supply its own passwords. */
    private val makePassword: (Int) -> String = { Generator.characters(it) },
) {
    /**
     * @param who how the requesting program is named in the dialog and in the audit line.
     */
    fun handle(line: String, who: String): String {
        // Bound the cost of parsing before anything else looks at the request.
        if (line.length > CliWire.MAX_LINE) return fail("bad-request", "That request is too long.")
        // Read as a JsonElement, so a request with fields this copy doesn't know still gets an answer.
        val obj = try {
            // jsonObject throws when the top level isn't an object, so an array or bare value is
            // refused as well.
            Json.parseToJsonElement(line).jsonObject
        } catch (e: Exception) {
            return fail("bad-request", "That request wasn't understood.")
        }
        // A missing op, a non-string op or one outside CliWire.OPS is refused before any other
        // field is read.
        val op = obj["op"].str()?.takeIf { it in CliWire.OPS }
            ?: return fail(
                "bad-request",
                "ElbeRia only saves: new, import-login, ssh-key new and ssh-key import (and " +
                    "info, which never shows a secret).",
            )
        // A null from cleanField means the text was refused; the name is also required here.
        val name = cleanField(obj["name"].str(), 120)?.takeIf { it.isNotEmpty() }
            ?: return fail("bad-request", "Give the entry a name (up to 120 characters).")
        val user = cleanField(obj["user"].str().orEmpty(), 200)
            ?: return fail("bad-request", "That user name can't be used.")
        // The host is optional but may not contain a space.
        val host = cleanField(obj["host"].str().orEmpty(), 500)?.takeIf { ' ' !in it }
            ?: return fail("bad-request", "That host can't be used.")
        // An empty vault or folder name is only accepted when the field was left out.
        val vault = cleanField(obj["vault"].str().orEmpty(), 200)?.takeIf { it.isNotEmpty() || obj["vault"].str() == null }
            ?: return fail("bad-request", "That vault name can't be used.")
        // Same rule as the vault: an explicit empty folder name is refused, a missing one means no
        // folder.
        val folder = cleanField(obj["folder"].str().orEmpty(), 200)?.takeIf { it.isNotEmpty() || obj["folder"].str() == null }
            ?: return fail("bad-request", "That folder name can't be used.")
        val pipe = obj["pipe"].flag()
        val replace = obj["replace"].flag()
        // An absent kind is null; an unknown word is refused.
        val kind = obj["kind"].str()?.let { CliKind.of(it) ?: return fail(
            "bad-request",
            "--kind is one of " + CliKind.WORDS + ".",
        ) }
        // The kind carries its own fit: a password cannot be made as an SSH key, and a key is not
        // pushed as a password.
        if (kind != null) {
            // A file save has no kind, so any kind given with it is refused; info accepts every
            // kind.
            val matches = when (op) {
                "import", "new" -> !kind.isKey
                "sshnew", "sshimport" -> kind.isKey
                "info" -> true
                else -> false
            }
            if (!matches) return fail(
                "bad-request",
                if (kind.isKey) "--kind=${kind.code} is an SSH key: use ssh-key import."
                else "--kind=${kind.code} is a password: use import-login or new.",
            )
            // A kind entry is placed by the port itself, so an explicit folder is refused.
            if (folder.isNotEmpty()) return fail(
                "bad-request",
                "A --kind entry lives in its server's own place (the folder Server access); leave --folder out.",
            )
        }
        // A missing or non-integer length means the default.
        val length = obj["length"]?.let { (it as? JsonPrimitive)?.intOrNull }
            ?: CliWire.DEFAULT_LENGTH
        // Length limits apply only to "new"; the default of 24 lies within 12 to 128.
        if (op == "new") {
            if (length < CliWire.MIN_LENGTH) return fail("bad-request", "A password must be at least 12 characters.")
            if (length > CliWire.MAX_LENGTH) return fail("bad-request", "A password can be at most 128 characters.")
            // Only piped output joins user and password with a colon, so the check is skipped
            // otherwise.
            if (pipe && ':' in user) return fail(
                "bad-request",
                "A user name with a colon can't be handed on as user:password.",
            )
        }
        // The secret of an import, the text of a key file, or the Base64 content of a file.
        val given = obj["secret"].str()
        // An imported secret must hold 1 to 4096 characters.
        if (op == "import" && (given.isNullOrEmpty() || given.length > CliWire.MAX_SECRET))
            return fail("bad-request", "Nothing to save: the secret was empty or too long.")
        // A key that can't be used is refused here, with the reason AgentKeys gives.
        val imported = if (op == "sshimport") {
            // A key file must hold 1 to 16384 characters.
            if (given.isNullOrEmpty() || given.length > 16384)
                return fail("bad-request", "Nothing to save: the key file was empty or too long.")
            try {
                AgentKeys.parse(given)
            } catch (e: AgentKeys.Refused) {
                return fail("bad-request", e.message ?: "That key can't be used.")
            }
        } else {
            null
        }
        // FileNote refuses a file too big to keep as a note.
        val note: FileNote? = if (op == "file") {
            // Only a bare file name is accepted: empty or containing '/' is refused.
            val fname = cleanField(obj["file"].str(), 200)?.takeIf { it.isNotEmpty() && '/' !in it }
                ?: return fail("bad-request", "Give the file's name (without its folder).")
            val raw = try {
                // The basic decoder rejects line breaks and characters outside the Base64
                // alphabet; a missing secret decodes to an empty array and is refused below.
                Base64.getDecoder().decode(given.orEmpty())
            } catch (e: IllegalArgumentException) {
                return fail("bad-request", "The file's content wasn't understood.")
            }
            if (raw.isEmpty()) return fail("bad-request", "Nothing to save: the file is empty.")
            // A null from FileNote.make means the content is over the size it keeps.
            FileNote.make(fname, raw) ?: return fail(
                "bad-request",
                "That file is too big to keep as a note (${raw.size} bytes; about " +
                    "${FileNote.MAX_BYTES} bytes at most).",
            )
        } else {
            null
        }
        port.tick()
        // A standing grant is dropped whenever the vault is missing or locked, so it never
        // outlives a lock.
        if (!port.hasVault) { grants.clear(); return fail("no-vault", "ElbeRia isn't set up yet. Open it and set it up, then run this again.") }
        if (!port.unlocked) { grants.clear(); return fail("locked", "ElbeRia is locked. Unlock it and run this again.") }
        // An empty vault name means the vault the port picks by itself.
        val where = port.target(vault.ifEmpty { null }) ?: return if (vault.isNotEmpty()) {
            val names = port.openVaults()
            fail(
                "no-such-vault",
                "No open vault is called \"$vault\". " +
                    (if (names.isEmpty()) "No vault is open yet." else "Open vaults: " +
                        names.joinToString(", ") { "\"$it\"" } + "."),
            )
        } else {
            fail("no-target", "No vault is open to save into yet. Wait until ElbeRia has opened your vaults, then run this again.")
        }
        val v = vault.ifEmpty { null }
        val f = folder.ifEmpty { null }
        // Info returns here, before any save step; the length limits above never applied to it.
        if (op == "info") {
            return info(name, kind, v, f, where, who)
        }
        val into = if (folder.isEmpty()) where else "the folder \"$folder\" of $where"
        val type = when (op) {
            "sshnew", "sshimport" -> Kind.SSH_KEY
            "file" -> Kind.NOTE
            else -> Kind.LOGIN
        }
        // A typed kind is looked up by what it is; a named entry only when --replace asks for it.
        val old = if (kind != null) port.kindItem(v, kind)
            else if (replace && op != "file") port.namedItem(v, f, name, type) else null
        // A key kind with no existing entry can only be saved when the vault knows the server's
        // app id.
        if (kind != null && kind.isKey && old == null && port.appId(v) == null)
            return fail("not-found", "$where has no sign-in key in ElbeRia yet, and ElbeRia doesn't know its ZalvoTix id. Add the server in the ZalvoTix app first.")
        val what = kind?.title?.lowercase() ?: "\"$name\""
        // While a grant is active no dialog is shown and the save goes straight on.
        if (!grants.savesAllowed()) {
            val dialogTitle = if (old != null) {
                "Replace ${if (kind != null) "the $what of $where" else what} in ElbeRia?"
            } else {
                title(op, name)
            }
            val bodyText = when {
                old != null -> "A program you ran ($who) wants to replace " +
                    "${if (kind != null) "the $what of $where" else "$what in $into"} " +
                    "with ${if (op == "new") "a new one ElbeRia makes" else "one it brings"}. " +
                    (if (old.kind == Kind.LOGIN) "The old password stays in the entry's history."
                    else "The old one is kept in the entry as its earlier value.")
                note != null -> "A program you ran ($who) wants to save the file ${note.file} " +
                    "(${note.size} bytes) as a secure note in $into."
                kind != null -> "A program you ran ($who) wants to save the $what of " +
                    "$where."
                else -> body(op, who, user, host, into, pipe)
            }
            when (port.ask(dialogTitle, bodyText)) {
                CliAnswer.DENY -> {
                    port.audit("Did not save \"$name\": you said no ($who)")
                    return fail("denied", "Not saved: it was not allowed in ElbeRia.")
                }
                CliAnswer.TEN_MINUTES -> grants.grantSaves()
                CliAnswer.ONCE -> {}
            }
        }
        // A named save never adds a second entry under a name already in use.
        if (old == null && kind == null && port.nameInUse(name))
            return fail("exists", "\"$name\" is already in ElbeRia. Nothing was changed; choose " +
                "another name, or add --replace.")
        val stamped = Changed.program(who)
        var generated: String? = null
        var keyLine: String? = null
        var data: Map<String, String> = emptyMap()
        // The non-null assertions hold: an import with no secret was refused above, and note is
        // set whenever op is "file".
        val secret: String = when (op) {
            "import" -> given!!
            "new" -> makePassword(length).also { generated = it }
            "file" -> note!!.text
            // An SSH key, imported or made here: only its public line is handed back.
            else -> {
                // Only sshimport sets imported, so sshnew makes a fresh key labelled with the
                // entry name.
                val key = imported ?: AgentKeys.generate(name)
                // With a blank comment the entry name stands in, e.g. "ssh-ed25519 AAAA… deploy";
                // trim drops the trailing space of an empty part.
                val line = listOf(key.publicLine, key.comment.ifBlank { name }).joinToString(" ").trim()
                keyLine = line
                val fp = AgentKeys.fingerprint(key.blob)
                // A key kind stores the encoded ServerKey as its secret; a plain SSH key stores
                // the PEM and keeps the public line and fingerprint in data.
                if (kind != null && kind.isKey) {
                    ServerKey(key.pem, line, fp).encode()
                } else {
                    data = mapOf("publicKey" to key.publicLine, "keyFingerprint" to fp)
                    key.pem
                }
            }
        }
        val fresh = when {
            kind != null -> VaultItem(
                "", kind.kind, kind.title, secret,
                // A root account's user name is "root" unless one was given.
                if (kind == CliKind.ROOT) user.ifEmpty { "root" } else "",
            )
            op == "file" -> VaultItem("", Kind.NOTE, name, notes = secret)
            type == Kind.SSH_KEY -> VaultItem(
                "", Kind.SSH_KEY, name, secret,
                data = data,
                // Marks the key as one saved through the command-line tool.
                sys = mapOf(AGENT_FIELD to "1"),
            )
            else -> VaultItem("", Kind.LOGIN, name, secret, user, host)
        }
        // A replace keeps the entry's own id, name and fields, and only swaps what is set below.
        val stored = if (old != null) {
            // The existing entry gets the new secret; an empty user or host keeps the old one.
            var next = old.copy(
                secret = fresh.secret,
                username = user.ifEmpty { old.username },
                // A saved address belongs to a login alone.
                uri = if (old.kind == Kind.LOGIN) host.ifEmpty { old.uri } else old.uri,
                data = if (fresh.kind == Kind.SSH_KEY) fresh.data else old.data,
            )
            // A login keeps the old password in its history; any other kind keeps it as a field.
            if (old.kind != Kind.LOGIN && old.secret.isNotEmpty() && old.secret != fresh.secret)
                // Only one "Earlier value" field is kept: any earlier one is removed before the
                // replaced secret is added.
                next = next.copy(fields = old.fields.filter { it.name != "Earlier value" } +
                    CustomField("Earlier value", old.secret, 1))
            // A spare key is linked to its server's app id and the end of its fingerprint.
            if (kind == CliKind.SPARE) port.appId(v)?.let { appId ->
                Changed.fingerprint(next)?.let { next = next.withSys("lv-ref" to "$appId:${it.takeLast(8)}") }
            }
            port.replace(old, Changed.stamp(next, "tool", stamped), v)
        } else if (kind != null) {
            port.storeKind(kind, Changed.stamp(fresh, "tool", stamped), v)
        } else {
            port.store(Changed.stamp(fresh, "tool", stamped), v, f)
        }
        // A null result from the port means nothing was written.
        if (stored == null) return fail("no-target", "ElbeRia could not save it. Nothing was changed.")
        // A replaced entry is reported under its existing name, not the requested one.
        val shown = old?.name ?: if (kind != null) kind.title else name
        port.audit(
            "${if (old != null) "Replaced" else "Saved"} the " + (
                if (kind != null) what
                else if (fresh.kind == Kind.SSH_KEY) "SSH key \"$name\""
                else if (fresh.kind == Kind.NOTE) "file ${note?.file} as the note \"$name\""
                else "login \"$name\""
            ) + (if (kind != null) " of $where" else "") + " from $who",
        )
        return buildJsonObject {
            put("ok", true); put("saved", shown)
            put("where", stored.where)
            if (old != null) put("replaced", true)
            // folderMade is only reported together with the folder it refers to.
            stored.folder?.let { put("folder", it); if (stored.folderMade) put("folderMade", true) }
            // The folder that was asked for but not used.
            if (stored.folderMissed) put("folderMissed", folder)
            // The entry is saved locally and not yet on the server.
            if (stored.waiting) put("waiting", true)
            // Only SSH saves set keyLine, so only they return a public key.
            keyLine?.let { put("publicKey", it) }
            // Piped mode hands the made password back to the program that asked for it.
            if (pipe && generated != null) put("secret", generated)
        }.toString()
    }

    /**
     * Tells when a saved entry last changed and by what, and its fingerprint if it is an SSH
     * key. It never shows the secret.
     */
    private fun info(
        name: String,
        kind: CliKind?,
        vault: String?,
        folder: String?,
        where: String,
        who: String,
    ): String {
        // A standing save grant also covers a look-up; ten minutes here allows look-ups only,
        // never saves.
        if (!grants.savesAllowed() && !grants.lookupsAllowed()) {
            val what = if (kind != null) "the ${kind.title.lowercase()} of $where" else "\"$name\" in $where"
            val title = "Let a program look up ${if (kind != null) "the ${kind.title.lowercase()}"
                         else "\"$name\""}?"
            val body = "A program you ran ($who) wants to know when " +
                "$what last changed, and its fingerprint if it is an SSH key. It never sees the secret."
            when (port.ask(title, body)) {
                CliAnswer.DENY -> return fail("denied", "Not shown: it was not allowed in ElbeRia.")
                CliAnswer.TEN_MINUTES -> grants.grantLookups()
                CliAnswer.ONCE -> {}
            }
        }
        // Without a kind, each Kind is tried in declaration order and the first entry with that
        // name wins, so a login and a note sharing a name return the login if LOGIN comes first.
        val item = (if (kind == null) Kind.entries.firstNotNullOfOrNull { port.namedItem(vault, folder, name, it) }
            else port.kindItem(vault, kind))
            ?: return fail("not-found", when {
                kind != null -> "$where has no ${kind.title.lowercase()} in ElbeRia."
                else -> "There is no \"$name\" in $where" +
                    (if (folder != null) " / $folder" else "") + "."
            })
        val (by, byWho) = Changed.by(item)
        return buildJsonObject {
            put("ok", true); put("name", item.name); put("vault", where)
            port.folderName(vault, item.folderId)?.let { put("folder", it) }
            // A server key maps to the spare kind or the other key kind depending on whether its
            // ref, or its name when the ref is empty, reads as a spare; any kind without a CliKind
            // falls back to its own code.
            put("kind", CliKind.entries.find { it.kind == item.kind && (item.kind != Kind.SERVER_KEY ||
                SystemNames.isSpare(item.ref.ifEmpty { item.name }) == (it == CliKind.SPARE)) }?.code
                ?: item.kind.code)
            put("type", item.kind.title)
            // An empty change time is left out, not sent as "".
            Changed.at(item).takeIf { it.isNotEmpty() }?.let { put("changed", it) }
            put("by", by)
            if (byWho.isNotEmpty()) put("who", byWho)
            Changed.fingerprint(item)?.let { put("fingerprint", it) }
            if (item.isLocal) put("waiting", true)
        }.toString()
    }

    private fun title(op: String, name: String) = when (op) {
        "file" -> "Save the file \"$name\" to ElbeRia?"
        "sshnew", "sshimport" -> "Save the SSH key \"$name\" to ElbeRia?"
        else -> "Save \"$name\" to ElbeRia?"
    }

    private fun body(op: String, who: String, user: String, host: String, place: String, pipe: Boolean): String {
        // E.g. user "ann" and host "h" give ", with the user name ann, for h"; both empty give "".
        val whom = listOfNotNull(
            user.takeIf { it.isNotEmpty() }?.let { "the user name $it" },
            host.takeIf { it.isNotEmpty() }?.let { "for $it" },
        ).joinToString(", ").let { if (it.isEmpty()) "" else ", with $it" }
        return when (op) {
            "import" -> "A program you ran ($who) wants to save a login it already has$whom in $place."
            "sshnew" -> "A program you ran ($who) wants ElbeRia to make a new SSH key and keep it in $place. Only the public key is shown."
            "new" -> "A program you ran ($who) wants to save a new login$whom in $place. " +
                if (pipe) "ElbeRia makes the password and hands it once to the program it is piped into."
                else "ElbeRia makes the password; the program does not see it."
            else -> "A program you ran ($who) wants to bring an SSH key into $place."
        }
    }

    private fun fail(code: String, message: String) = CliWire.error(code, message)

    // Only a boolean or string primitive counts; anything else reads as absent.
    private fun JsonElement?.flag(): Boolean = (this as? JsonPrimitive)?.booleanOrNull == true
    // Only a string primitive counts; a number or boolean reads as null.
    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        /**
         * Set to "1" in the sys map of every SSH key saved through the command-line tool.
         */
        const val AGENT_FIELD = "lv-agent"
    }
}
