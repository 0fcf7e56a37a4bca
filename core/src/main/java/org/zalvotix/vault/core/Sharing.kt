package org.zalvotix.vault.core

import java.io.IOException
import java.net.URLDecoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Shared vaults, and putting things into and out of them.
 *
 * This class is handed the vault and only does its work through
 * [ServerVault]'s functions.
 */
class Sharing(
    private val v: ServerVault,
    /** How to find people by name or address. */
    private val directory: Directory = Directory.NONE,
    /** Names found so far, by address. */
    private val book: NameBook = NameBook(),
) {

    /** Can it be done at all right now. */
    val available: Boolean get() = v.canShare

    /**
     * Throws IllegalStateException when the vault has no copy.
     */
    private fun copy(): DeviceCopy = v.copyOrNull() ?: error("no copy")
    private fun key(): UserKey = v.userKeyOrNull() ?: error("vault is locked")

    // Field readers that also accept the key with a capital first letter.

    private fun upperFirst(n: String): String =
        if (n.isNotEmpty()) n[0].toString().uppercase() + n.substring(1) else n

    /**
     * The lower-case key wins whenever it is present, even with a JSON null value; the capitalised
     * key is only tried when the lower-case one is absent. A missing key, a null or a
     * non-primitive value all give "".
     */
    private fun JsonObject.text(n: String): String =
        ((this[n] ?: this[upperFirst(n)]) as? JsonPrimitive)?.contentOrNull ?: ""

    /**
     * A value that isn't a whole number, such as "2.5" or "x", gives the default, just as a
     * missing key does.
     */
    private fun JsonObject.number(n: String, d: Int): Int =
        ((this[n] ?: this[upperFirst(n)]) as? JsonPrimitive)?.intOrNull ?: d

    /**
     * Only a real boolean true counts; a missing key, null or any other value is false.
     */
    private fun JsonObject.flag(n: String): Boolean =
        ((this[n] ?: this[upperFirst(n)]) as? JsonPrimitive)?.booleanOrNull == true

    /**
     * Runs a server call for sharing. Fails at once when sharing isn't
     * possible, and tells the vault when the server doesn't answer.
     */
    private inline fun <T> online(block: () -> T): T {
        // A thrown IOException first tells the vault that sharing failed and is then rethrown.
        // Other exceptions, such as those from require or error, pass through without that call.
        // The offline check throws before the block runs.
        if (!v.canShare) throw IOException("offline")
        try {
            return block()
        } catch (e: IOException) {
            v.sharingFailed()
            throw e
        }
    }

    companion object {
        /** Why an item stayed behind once the server stopped answering. */
        const val NOT_ANSWERING = "The server stopped answering."
    }

    /** The people in a share, straight from the server, with the name on them. */
    fun people(shareId: String): List<Person> {
        val all = online { v.bw.members(shareId) }.map { o ->
            Person(
                memberId = o.text("id"),
                userId = o.text("userId"),
                email = o.text("email"),
                status = o.number("status", 0),
                type = o.number("type", 2),
                folders = ((o["collections"] ?: o["Collections"]) as? JsonArray)
                    ?.mapNotNull { (it as? JsonObject)?.text("id")?.takeIf { id -> id.isNotEmpty() } }
                    ?: emptyList(),
            )
        }
        // Names for the members' addresses, asked for in one go.
        val lookedUp = all.map { it.email }.filter(People::isMember).distinct().take(100)
        // The lookup's only use here is to fill the book, so that nameOf below finds the names. At
        // most 100 distinct member addresses are asked about at once.
        if (lookedUp.isNotEmpty()) lookUp("", lookedUp)
        return all.map { it.copy(name = nameOf(it.email)) }
    }

    /** A better name for a share this account runs while it is still called "U". */
    fun betterName(share: Share): String? {
        // A name is offered only for a share this account runs, when its own address is a member
        // address and the current name is exactly "U".
        if (!share.runByMe || !People.isMember(v.config.email) || share.runnerName != "U") return null
        return myName()
    }

    /** This account's key words, or nothing if it has no key. */
    fun myKeyWords(): List<String>? {
        val c = copy()
        // Null without a private key or an account id; key() still throws when the vault is
        // locked.
        if (c.privateKey.isEmpty() || c.accountId.isEmpty()) return null
        val priv = BwCrypto.decrypt(c.privateKey, key())
        return KeyPhrase.of(c.accountId, BwCrypto.publicKeyOf(priv))
    }

    fun shares(): List<Share> = copy().orgInfo
        .mapNotNull { obj ->
            val id = obj.text("id").takeIf(String::isNotEmpty) ?: return@mapNotNull null
            // A negative status is left out.
            val status = obj.number("status", 2)
            if (status < 0) return@mapNotNull null
            // Type 0 or 1 means this account runs the share; a missing type counts as 2, which
            // means it doesn't.
            Share(id, obj.text("name"), obj.number("type", 2) in setOf(0, 1), status)
        }
        .sortedBy { it.runnerName.lowercase() }

    /** Empty while the share's key isn't open; folders whose name can't be read are left out. */
    fun folders(shareId: String): List<SharedFolder> {
        val key = v.orgKeyMap()[shareId] ?: return emptyList()
        return copy().collections
            .filter { it.text("organizationId") == shareId }
            .mapNotNull { c ->
                val name = runCatching {
                    // A folder whose name fails to decrypt with the share key is dropped rather
                    // than failing the whole list.
                    BwCrypto.decryptText(c.text("name"), key)
                }.getOrNull() ?: return@mapNotNull null
                SharedFolder(c.text("id"), shareId, name, c.flag("readOnly"))
            }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * With no folderId, every item of the share is returned.
     */
    fun items(shareId: String, folderId: String? = null): List<VaultItem> = v.items()
        .filter { it.orgId == shareId && (folderId == null || folderId in v.foldersOfItem(it.id)) }

    // ---- what shares with what ------------------------------------------

    /**
     * Every shared folder against its shared things, in one pass over
     * the items rather than one read per folder.
     *
     * Empty while there is no copy.
     */
    fun sharedRows(): List<SharedRow> {
        if (v.copyOrNull() == null) return emptyList()
        val inFolder = HashMap<String, MutableSet<String>>()
        // This turns item -> folders into folder -> items. For example, A in f1 and f2 gives
        // f1:{A}, f2:{A}; a folder with no items gets an empty set below.
        for ((itemId, fids) in v.sharedFoldersOfItems()) {
            for (fid in fids) inFolder.getOrPut(fid) { HashSet() }.add(itemId)
        }
        return shares()
            .flatMap { s -> folders(s.id).map { SharedRow(s, it, inFolder[it.id] ?: emptySet()) } }
            .sortedBy { it.folder.name.lowercase() }
    }

    /**
     * The one way to ask the directory.
     *
     * Every name it gives back goes into the book. When the directory
     * fails, an empty answer is used.
     */
    private fun lookUp(find: String, emails: List<String>): DirectoryAnswer {
        val a = try {
            directory.ask(find, emails)
        } catch (e: Exception) {
            // Any failure becomes an empty answer, so a broken directory never stops the caller.
            DirectoryAnswer(false)
        }
        (listOfNotNull(a.me, a.found) + a.people).forEach {
            // Entries with a blank address or name never go into the book.
            if (it.email.isNotBlank() && it.name.isNotBlank()) book.put(it.email, it.name)
        }
        return a
    }

    /** The name for an address: from the book, else guessed from the address. */
    fun nameOf(email: String): String = book.get(email) ?: People.nameOf(email)

    /** This account's own name, as the directory or the book knows it. */
    fun myName(): String? {
        // An empty query with no addresses asks only about this account.
        val me = lookUp("", emptyList()).me?.name
        if (me != null) {
            book.put(v.config.email, me)
            return me
        }
        // When the directory gives no name, the last one the book holds is used.
        return book.get(v.config.email)
    }

    fun create(runnerName: String, firstFolder: String): String = online {
        val c = copy()
        val k = key()
        require(c.privateKey.isNotEmpty()) { "This account has no sharing keys." }
        val myPub = BwCrypto.publicKeyOf(BwCrypto.decrypt(c.privateKey, k))
        val orgKey = BwCrypto.newUserKey()
        val (orgPub, orgPriv) = BwCrypto.newRsaKeys(orgKey)
        // The share key goes to the server encrypted with this account's own public key, and the
        // first folder name encrypted with the share key.
        val o = v.bw.createOrganization(
            runnerName.trim(),
            v.config.email,
            BwCrypto.encrypt(firstFolder.trim(), orgKey),
            BwCrypto.rsaEncrypt(orgKey.bytes, myPub),
            orgPub,
            orgPriv,
        )
        // The copy is refreshed before the new share's id is returned.
        v.refreshAfterSharing()
        o.text("id")
    }

    fun rename(shareId: String, runnerName: String) {
        online {
            v.bw.renameOrganization(shareId, runnerName.trim(), v.config.email)
            v.refreshAfterSharing()
        }
    }

    /**
     * Whether the server has an account for this address with the
     * expected key settings (kdf type 0, 600100 iterations). A refusal
     * counts as no account.
     */
    private fun hasAccount(email: String): Boolean {
        val kdf = try {
            v.bw.prelogin(email)
        } catch (e: ServerRefused) {
            null
        }
        // An account with any other key settings counts as none.
        return kdf != null && kdf.type == 0 && kdf.iterations == ACCOUNT_ITERATIONS
    }

    /**
     * Invites a person, typed as an address or a name, into a share.
     *
     * Only addresses with an account are invited, unless [anyway].
     * A new member whose address can't get mail is taken out again.
     */
    fun invite(shareId: String, who: String, folderIds: List<String>, anyway: Boolean = false): Invited = online {
        val typed = who.trim()
        val asAddress = typed.contains('@')

        // An address is looked up lowercased; a name is sent as the query.
        val answer = if (asAddress) lookUp("", listOf(typed.lowercase())) else lookUp(typed, emptyList())
        // For a typed address, the directory's match is ignored.
        val found = answer.found.takeIf { !asAddress }

        // The directory's match first, then the address made from what was typed.
        val candidates = buildList {
            found?.let { add(it.email.lowercase()) }
            if (!asAddress) {
                // A name with spaces, such as "Ann Lee", yields only the directory's match.
                if (typed.none(Char::isWhitespace)) add(People.addressOf(typed))
            } else {
                add(People.addressOf(typed))
            }
        }.distinct()

        // Members are matched case-insensitively, and AlreadyIn is returned before any invite is
        // sent.
        val already = people(shareId).firstOrNull { p -> candidates.any { it.equals(p.email, true) } }
        if (already != null) return@online Invited.AlreadyIn(already.email, already.name)

        // With anyway, the first candidate is taken and hasAccount is never called.
        val email = candidates.firstOrNull { anyway || hasAccount(it) }
        if (email == null) {
            val why = when {
                asAddress -> Invited.Why.NO_SUCH_ADDRESS
                found != null -> Invited.Why.NOT_MADE
                answer.reached -> Invited.Why.NOBODY
                else -> Invited.Why.NOT_ASKED
            }
            // This is empty when there was no candidate at all.
            val newEmail = candidates.firstOrNull().orEmpty()
            return@online Invited.NoAccount(
                newEmail,
                nameFor(found, asAddress, typed, newEmail),
                why,
                if (why == Invited.Why.NOT_ASKED) answer.why else "",
            )
        }

        v.bw.invite(shareId, email, folderIds)
        // Members are read again to get the new member's id and status.
        val p = people(shareId).firstOrNull { it.email.equals(email, true) }
        val name = p?.name ?: nameFor(found, asAddress, typed, email)

        when {
            // A status of 1 or more means the member still has to be checked and confirmed.
            p != null && p.status >= 1 -> Invited.ToCheck(email, name)
            People.canGetMail(email) -> Invited.LinkSent(email, name)
            else -> {
                // The member is removed only if they showed up; the copy is refreshed either way.
                if (p != null) v.bw.removeMember(shareId, p.memberId)
                v.refreshAfterSharing()
                Invited.NoMail(email, name)
            }
        }
    }

    /** A person's key words and public key, to check before confirming them. */
    fun keyWordsOf(person: Person): Pair<List<String>, String> = online {
        val pub = v.bw.publicKey(person.userId)
        // A missing key fails with IllegalArgumentException, which does not mark sharing as
        // failed.
        require(pub.isNotEmpty()) { "${person.name} has no key yet." }
        KeyPhrase.of(person.userId, pub) to pub
    }

    /** Confirms a member with the public key that was checked. */
    fun confirm(shareId: String, person: Person, checkedKey: String) {
        online {
            val orgKey = v.orgKeyMap()[shareId] ?: error("The share's key isn't open.")
            // The share key is encrypted with the key the caller checked, not one fetched again,
            // so it goes to the key whose words were shown.
            v.bw.confirm(
                shareId,
                person.memberId,
                BwCrypto.rsaEncrypt(orgKey.bytes, checkedKey),
            )
            v.refreshAfterSharing()
        }
    }

    /** Takes a member out; returns the shared items that were in their folders. */
    fun remove(shareId: String, person: Person): Removed = online {
        // Items are collected before the removal, while the member's folders still apply.
        val left = items(shareId)
            .filter { item -> v.foldersOfItem(item.id).any { it in person.folders } }
        v.bw.removeMember(shareId, person.memberId)
        v.refreshAfterSharing()
        Removed(person.name, left)
    }

    fun makeFolder(shareId: String, name: String, memberIds: List<String>): String = online {
        val orgKey = v.orgKeyMap()[shareId] ?: error("The share's key isn't open.")
        val c = v.bw.createCollection(
            shareId,
            BwCrypto.encrypt(name.trim(), orgKey),
            memberIds,
        )
        v.refreshAfterSharing()
        c.text("id")
    }

    fun setFolder(shareId: String, folderId: String, name: String, memberIds: List<String>) {
        online {
            val orgKey = v.orgKeyMap()[shareId] ?: error("The share's key isn't open.")
            v.bw.updateCollection(
                shareId,
                folderId,
                BwCrypto.encrypt(name.trim(), orgKey),
                memberIds,
            )
            v.refreshAfterSharing()
        }
    }

    fun deleteFolder(shareId: String, folderId: String) {
        online {
            v.bw.deleteCollection(shareId, folderId)
            v.refreshAfterSharing()
        }
    }

    fun leave(shareId: String) {
        online {
            v.bw.leave(shareId)
            v.refreshAfterSharing()
        }
    }

    /** What an invite link carries. */
    class Invite(
        val shareId: String,
        val memberId: String,
        val token: String,
        val name: String,
    ) {
        companion object {
            /** Reads an invite link; null when the share, member or token is missing. */
            fun parse(link: String): Invite? {
                // A link with no '?' has no query and gives null.
                val query = link.trim().substringAfter('?', "")
                if (query.isEmpty()) return null
                // Pairs without '=' are dropped. Only values are URL-decoded, and a repeated key
                // keeps its last value; "token=x%3D" gives "x=".
                val m = query.split('&').mapNotNull { pair ->
                    pair.split('=', limit = 2).takeIf { it.size == 2 }
                        ?.let { kv -> runCatching { URLDecoder.decode(kv[1], "UTF-8") }.getOrNull()?.let { kv[0] to it } }
                }.toMap()
                val org = m["organizationId"].orEmpty()
                val who = m["organizationUserId"].orEmpty()
                val token = m["token"].orEmpty()
                if (org.isEmpty() || who.isEmpty() || token.isEmpty()) return null
                // The share name is optional and may be empty.
                return Invite(org, who, token, m["organizationName"].orEmpty())
            }
        }
    }

    fun acceptLink(link: String): Boolean {
        // An unreadable link returns false without any server call.
        val q = Invite.parse(link) ?: return false
        return online {
            v.bw.acceptInvite(q.shareId, q.memberId, q.token)
            v.refreshAfterSharing()
            true
        }
    }

    /**
     * The name to show for an invited address: the book's, then the
     * directory's, then one made from the address or what was typed.
     */
    private fun nameFor(found: Who?, asAddress: Boolean, typed: String, email: String): String {
        book.get(email)?.let { return it }
        found?.name?.let { return it }
        // A typed name gets its first letter title-cased, so "ann" becomes "Ann".
        return if (asAddress) People.nameOf(email)
        else typed.replaceFirstChar { it.titlecase() }
    }

    // ---- putting things in and taking them out --------------------------

    /** Why an item can't be put into a share, or null when it can. */
    fun cannotShare(item: VaultItem): String? = when {
        // The first reason that applies is the one returned.
        item.orgId.isNotEmpty() -> "It is already shared."
        item.isLocal -> "It is still waiting to be saved."
        item.isSystem -> "It belongs to a server, so it stays in your own vault."
        v.hasFilesOrPasskeys(item.id) -> "It has files or a passkey attached, which can't be shared yet."
        else -> null
    }

    /**
     * The item encrypted with the share's key, in the share and out
     * of any personal folder.
     */
    private fun sharedCipher(item: VaultItem, shareId: String): JsonObject {
        val orgKey = v.orgKeyMap()[shareId] ?: error("The share's key isn't open.")
        // Revision and item key are cleared before encrypting with the share key.
        val full = CipherJson.toJson(item.copy(revision = "", itemKey = ""), orgKey)
        // The added keys replace any the item already had, so the personal folder is dropped.
        return JsonObject(full + mapOf(
            "organizationId" to JsonPrimitive(shareId),
            "folderId" to JsonNull,
        ))
    }

    /** Moves one of your own items into shared folders, in one request. */
    fun moveIn(item: VaultItem, shareId: String, folderIds: List<String>) {
        online {
            cannotShare(item)?.let { error(it) }
            require(folderIds.isNotEmpty()) { "Pick a shared folder." }
            var cipher = sharedCipher(item, shareId)
            // The revision is sent only when the item has one.
            if (item.revision.isNotEmpty()) {
                cipher = JsonObject(
                    cipher + ("lastKnownRevisionDate" to JsonPrimitive(item.revision)),
                )
            }
            v.bw.shareCipher(item.id, cipher, folderIds)
            v.refreshAfterSharing()
        }
    }

    /** Puts a copy of an item into shared folders; the original stays. */
    fun copyIn(item: VaultItem, shareId: String, folderIds: List<String>) {
        online {
            cannotShare(item)?.let { error(it) }
            require(folderIds.isNotEmpty()) { "Pick a shared folder." }
            v.bw.createShared(sharedCipher(item, shareId), folderIds)
            v.refreshAfterSharing()
        }
    }

    /** The items in a personal folder. */
    fun inOwnFolder(ownFolderId: String): List<VaultItem> =
        v.items().filter { it.folderId == ownFolderId }

    /** Why an item can't go into this share, or null when it can or is already in it. */
    fun staysBehind(item: VaultItem, shareId: String): String? = when {
        // An item already in this share isn't held back; shareFolder then only adds the target
        // folder to it.
        shareId.isNotEmpty() && item.orgId == shareId -> null
        item.orgId.isNotEmpty() -> "It is already in another share."
        else -> cannotShare(item)
    }

    /**
     * Moves a personal folder's items into the shared folder of the
     * same name, made when there is none. The personal folder is
     * deleted once nothing of your own is left in it.
     */
    fun shareFolder(
        shareId: String,
        ownFolderId: String,
        memberIds: List<String>,
        progress: (Int, Int) -> Unit = { _, _ -> },
    ): FolderShared = online {
        // A sync comes first, so the folder name and its items are current.
        v.sync()

        val name = v.folders()[ownFolderId] ?: error("That folder is gone.")
        if (shares().none { it.id == shareId && it.runByMe }) {
            error("Only whoever runs a share can put a folder into it.")
        }

        val all = inOwnFolder(ownFolderId)
        val stayed = LinkedHashMap<String, Pair<VaultItem, String>>()
        // Insertion order keeps the held-back items in folder order for the result.
        for (item in all) staysBehind(item, shareId)?.let { stayed[item.id] = item to it }
        val mine = all.filter { it.id !in stayed }

        // When nothing can move, no shared folder is made and the personal folder is kept.
        if (mine.isEmpty()) return@online FolderShared(shareId, name, 0, 0, stayed.values.toList(), false)

        // A shared folder with the same name is reused.
        val target = folders(shareId)
            .firstOrNull { it.name.trim().equals(name.trim(), ignoreCase = true) }?.id
            ?: makeFolder(shareId, name, memberIds)

        var lost = false
        val moved = HashSet<String>()
        for ((n, item) in mine.withIndex()) {
            // Progress is reported for every item, skipped ones included: (1,3), (2,3), (3,3).
            progress(n + 1, mine.size)
            // Once the server stops answering, the rest are not tried.
            if (lost) {
                stayed[item.id] = item to NOT_ANSWERING
                continue
            }
            try {
                if (item.orgId == shareId) {
                    val kept = v.foldersOfItem(item.id)
                    // Existing shared folders are kept; the target is added only when missing.
                    if (target !in kept) v.bw.setCollections(item.id, kept + target)
                } else {
                    val cipher = sharedCipher(item, shareId)
                    v.bw.shareCipher(
                        item.id,
                        if (item.revision.isEmpty()) cipher
                        else JsonObject(cipher + ("lastKnownRevisionDate" to JsonPrimitive(item.revision))),
                        listOf(target),
                    )
                }
                moved.add(item.id)
            } catch (e: IOException) {
                // IOException is caught here, so online never sees it. The remaining items are
                // marked as not answered.
                lost = true
                stayed[item.id] = item to NOT_ANSWERING
            } catch (e: ServerRefused) {
                // A refused item stays behind, and the loop goes on.
                stayed[item.id] = item to "The server said no to it."
            }
        }

        val seen = try {
            v.refreshAfterSharing()
            true
        } catch (e: IOException) {
            // Without a fresh copy, results can't be confirmed and the personal folder is kept.
            false
        }

        // Whatever the fresh copy shows in the target folder did get there.
        if (seen) {
            for (item in mine) {
                // This catches requests the server applied even though their answer was lost.
                if (target in v.foldersOfItem(item.id)) {
                    stayed.remove(item.id)
                    moved.add(item.id)
                }
            }
        }

        var erased = false
        // The folder is deleted only when everything moved and no unshared item is left in it.
        if (seen && stayed.isEmpty() && inOwnFolder(ownFolderId).none { it.orgId.isEmpty() }) {
            erased = try {
                v.deleteFolder(ownFolderId)
                true
            } catch (e: IOException) {
                false
            } catch (e: ServerRefused) {
                false
            }
        }

        // mine holds the items as they were before, so an empty orgId means the item came from
        // this account's own vault.
        FolderShared(
            shareId,
            name,
            mine.count { it.id in moved && it.orgId.isEmpty() },
            mine.count { it.id in moved && it.orgId.isNotEmpty() },
            stayed.values.toList(),
            erased,
        )
    }

    fun setItemFolders(itemId: String, folderIds: List<String>) {
        online {
            v.bw.setCollections(itemId, folderIds)
            v.refreshAfterSharing()
        }
    }

    /**
     * Ends a share: its items are copied back into your own vault,
     * then the share is deleted. Returns how many came back.
     */
    fun stop(shareId: String): Int = online {
        val took = items(shareId)
        for (item in took) {
            // Each item comes back as a new item encrypted with the account's own key, with its
            // share fields cleared.
            v.bw.create(
                CipherJson.toJson(
                    item.copy(id = "", orgId = "", revision = "", itemKey = ""),
                    key(),
                ),
            )
        }
        // The copies are made before the share is deleted.
        v.bw.deleteOrganization(shareId, v.loginHash() ?: error("vault is locked"))
        v.refreshAfterSharing()
        took.size
    }
}
