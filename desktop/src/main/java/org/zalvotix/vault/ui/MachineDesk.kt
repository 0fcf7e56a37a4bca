/*
 * Keeps each server's paired machines supplied with the contents of their pinned folders, and
 * answers the machines' requests to read single items. keepSoon and tick take a snapshot of the
 * pins, items and folders. syncNow then runs on the net thread: it lists the machines through the
 * link, checks each listed key pair against its pin, and sends a folder only when its SHA-256
 * digest differs from the last one the server accepted. Pairing runs startAdd, makeCommandNow,
 * pollNow, then confirmNow or reject, and these steps share state through the add field. pollAsks
 * passes each new question to the questions thread, and answer replies once the user decides. lock
 * empties all shared state.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.zalvotix.admin.vpn.WhereWay
import org.zalvotix.vault.core.BwCrypto
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.MachineIndex
import org.zalvotix.vault.core.MachineItem
import org.zalvotix.vault.core.MachineLocker
import org.zalvotix.vault.core.MachinePairLink
import org.zalvotix.vault.core.MachinePublic
import org.zalvotix.vault.core.PinMismatch
import org.zalvotix.vault.core.PinnedMachine
import org.zalvotix.vault.core.VaultItem

/**
 * Keeps paired machines in step with their vault folders and answers their read requests.
 */
internal class MachineDesk(private val model: VaultModel) {
    /**
     * Listed machines for each server connection id, replaced as a whole by each successful
     * syncNow.
     */
    val rows = mutableStateMapOf<String, List<MachineRow>>()
    /**
     * Messages for each machine id, from a pin mismatch or a failed server call; a later good key
     * check or accepted send removes them.
     */
    val warnings = mutableStateMapOf<String, String>()
    /**
     * Up to 20 lines of a machine's read log, filled by loadReadsNow and keyed by machine id.
     */
    val reads = mutableStateMapOf<String, List<ReadLine>>()
    /**
     * A message for each server whose machine list could not be fetched or read; syncNow removes
     * it after a good parse.
     */
    val problem = mutableStateMapOf<String, String>()
    /**
     * Pairing state for the add-machine screen; null while no pairing is under way.
     */
    var add by mutableStateOf<MachineAdd?>(null)

    /**
     * Last known pins for each server; tick and pollAsks use it to skip servers with no paired
     * machine.
     */
    private val pins = ConcurrentHashMap<String, List<PinnedMachine>>()
    /**
     * Digest of the folder body the server last accepted, per machine id. A matching digest lets
     * syncNow skip the upload, and removing an entry forces the next sync to send again.
     */
    private val sent = ConcurrentHashMap<String, String>()
    /**
     * Time of the last keepSoon for each server, which tick reads to space automatic runs at least
     * STEP_MS apart.
     */
    private val lastRun = ConcurrentHashMap<String, Long>()
    /**
     * Ask ids already taken up, so each question is shown once even though every poll lists it
     * again.
     */
    private val handled = ConcurrentHashMap.newKeySet<String>()

    /**
     * A single thread runs syncs one after another in the order they were queued, and as a daemon
     * it does not keep the JVM running at exit.
     */
    private val net = Executors.newSingleThreadExecutor { r ->
        Thread(r, "elberia-machines").apply { isDaemon = true }
    }
    /**
     * Questions get their own single thread, so a prompt waiting on the user does not hold up
     * syncs, and each prompt waits for the one before it.
     */
    private val questions = Executors.newSingleThreadExecutor { r ->
        Thread(r, "elberia-machine-asks").apply { isDaemon = true }
    }

    /**
     * Runs the work on the calling thread when model.inline is set. Otherwise it runs on the pool,
     * where an exception is logged by class name only and the thread keeps serving later work.
     */
    private fun exec(pool: ExecutorService, work: () -> Unit) {
        if (model.inline) work() else pool.execute { try { work() } catch (
            e: Exception) { KeyLog.info("machines: a step stopped (${e::class.simpleName})") } }
    }

    companion object {
        /**
         * 180_000 ms is three minutes between automatic syncs of one server.
         */
        const val STEP_MS = 180_000L
        const val MAX_ITEMS = 500
        /**
         * The longest locker output for one item that putFolder includes; a longer item is left
         * out of "items" but stays in "ids" and the index.
         */
        const val MAX_LOCKED = 60_000
        const val NO_LINK_WORDS = "Open the ZalvoTix app first."
    }

    private val link: ZalvoTixLink? get() = model.machineLink()

    /**
     * Prefers the view's own link id, then its connection's link id, then a non-blank sid from the
     * keyring entry; null means the server can't be reached through the link.
     */
    private fun sid(v: ServerView): String? =
        v.linkId ?: v.conn.linkId
            ?: model.keyring?.server(v.conn.id)?.sid?.takeIf { it.isNotBlank() }

    /**
     * An error carried by the answer comes first, then an "error" string from the JSON body, then
     * a fixed text chosen by status; for example, a 429 whose body is not JSON becomes "Too many
     * tries. Wait a minute."
     */
    private fun words(a: MachinesAnswer): String {
        if (!a.ok) return a.error ?: "The ZalvoTix app couldn't do that."
        val said = runCatching {
            Json.parseToJsonElement(a.body).jsonObject["error"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        if (said != null) return said
        return when (a.status) {
            401 -> "This device is not signed in to that server."
            404 -> "That server is too old to have machines."
            429 -> "Too many tries. Wait a minute."
            else -> "The server couldn't do that (${a.status})."
        }
    }

    /**
     * Returns null when there is no sid or no link, so callers can tell "could not ask" apart from
     * a bad answer.
     */
    private fun call(
        v: ServerView,
        method: String,
        path: String = "",
        body: String = "",
    ): MachinesAnswer? {
        val s = sid(v) ?: return null
        return link?.machines(s, method, path, body)
    }

    private class Listed(
        val id: String,
        val name: String,
        val mode: String,
        val fingerprint: String,
        val signPub: ByteArray?,
        val boxPub: ByteArray?,
        val lastSeen: Long,
        val items: Int,
    )

    /**
     * Returns null only when the whole body is unreadable or has no "machines" array; a bad entry,
     * or one with an empty id, is dropped on its own. Any mode other than "allow" is read as
     * "ask", and a key that fails to decode becomes null.
     */
    private fun parseList(body: String): List<Listed>? = try {
        Json.parseToJsonElement(body).jsonObject["machines"]!!.jsonArray.mapNotNull { e ->
            val o = e.jsonObject
            runCatching {
                fun s(k: String) = o[k]?.jsonPrimitive?.contentOrNull ?: ""
                Listed(
                    id = s("id"),
                    name = s("name"),
                    mode = if (s("mode") == "allow") "allow" else "ask",
                    fingerprint = s("fingerprint"),
                    signPub = runCatching { BwCrypto.unb64(s("signPub")) }.getOrNull(),
                    boxPub = runCatching { BwCrypto.unb64(s("boxPub")) }.getOrNull(),
                    lastSeen = o["lastSeen"]?.jsonPrimitive?.longOrNull ?: 0L,
                    items = o["items"]?.jsonPrimitive?.intOrNull ?: 0,
                )
            }.getOrNull()?.takeIf { it.id.isNotEmpty() }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * An empty folder id matches nothing, and items with an org id or marked local are left out
     * even when they sit in the folder.
     */
    fun folderItems(items: List<VaultItem>, folderId: String): List<VaultItem> {
        return if (folderId.isEmpty()) emptyList() else items.filter { it.folderId == folderId }
            .filterNot { it.orgId.isNotEmpty() || it.isLocal }
    }

    /**
     * A note counts as a file only when it holds both the begin marker and the end marker.
     */
    fun isFile(i: VaultItem): Boolean =
        i.kind == Kind.NOTE && i.notes.contains("-----BEGIN FILE-----") && i.notes.contains("-----END FILE-----")

    /**
     * Fields with empty names are dropped; when two fields share a name, associate keeps the later
     * value.
     */
    fun machineItem(i: VaultItem): MachineItem =
        MachineItem(
            i.id, i.name, i.kind.code, i.username, i.secret, i.notes,
            i.fields.filter { it.name.isNotEmpty() }.associate { it.name to it.value },
            i.revision,
        )

    fun indexOf(folderName: String, items: List<VaultItem>): MachineIndex =
        MachineIndex(
            folderName,
            items.map { MachineIndex.Entry(it.id, it.name, it.kind.code, isFile(it)) },
        )

    /**
     * Each string is followed by a zero byte so neighbours can't run together: "ab","c" and
     * "a","bc" give different digests. Items are hashed in id order, so list order does not change
     * the result.
     */
    private fun digest(
        mode: String,
        pin: PinnedMachine,
        folderName: String,
        items: List<VaultItem>,
    ): String {
        val d = MessageDigest.getInstance("SHA-256")
        fun add(t: String) {
            d.update(t.toByteArray())
            d.update(0)
        }
        add(mode); add(pin.name); add(pin.folderId); add(folderName)
        for (i in items.sortedBy { it.id }) {
            add(i.id); add(i.revision); add(i.name); add(i.kind.code)
            add(i.username); add(i.secret); add(i.notes)
            for (f in i.fields) { add(f.name); add(f.value) }
        }
        // Lowercase hex of the 32-byte digest, 64 characters long.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns early unless there is a keyring, a sid and a link, and the vault is open, online and
     * not a copy. Pins, items and folders are copied on this thread, so the net thread works from
     * one snapshot. With no pins the rows are cleared, unless the user is viewing, in which case
     * machines are still listed.
     */
    fun keepSoon(v: ServerView, viewing: Boolean = false) {
        if (model.keyring == null || sid(v) == null || link == null) return
        if (!v.vault.isOpen || v.vault.offline || v.vault.viaCopy != null) return
        val list = v.vault.machinePins()
        pins[v.conn.id] = list
        if (list.isEmpty() && !viewing) { rows.remove(v.conn.id); return }
        val items = v.items.toList()
        val folders = v.vault.folders()
        lastRun[v.conn.id] = model.nowMs()
        exec(net) { syncNow(v, list, items, folders) }
    }

    fun refresh(v: ServerView) { model.later { keepSoon(v, viewing = true) } }

    /**
     * A server is due when it has pins and STEP_MS has passed since its last run; questions are
     * polled on every tick whatever the servers' state.
     */
    fun tick() {
        if (model.keyring == null || link == null) return
        for (v in model.servers.toList()) {
            if (sid(v) == null || pins[v.conn.id].isNullOrEmpty()) continue
            if (model.nowMs() - (lastRun[v.conn.id] ?: 0L) < STEP_MS) continue
            model.later { keepSoon(v) }
        }
        model.later { pollAsks() }
    }

    /**
     * Lists the server's machines, drops pins whose machine the server no longer lists, builds one
     * row per listed machine, and uploads the folder of each pinned machine whose keys still
     * match.
     */
    internal fun syncNow(
        v: ServerView,
        list: List<PinnedMachine>,
        items: List<VaultItem>,
        folders: Map<String, String>,
    ) {
        val vid = v.conn.id
        val answer = call(v, "GET") ?: return
        if (!answer.good) { problem[vid] = words(answer); return }
        val listed = parseList(answer.body)
        if (listed == null) { problem[vid] = "The server's answer wasn't understood."; return }
        problem.remove(vid)
        val byId = listed.associateBy { it.id }
        val live = list.filter { byId.containsKey(it.id) }
        // When a pin's machine is gone from the list, the shorter list is written back to the
        // vault through model.call and also kept in pins.
        if (live.size != list.size) { model.call { v.vault.writeMachinePins(live) }; pins[vid] = live }
        val out = ArrayList<MachineRow>()
        for (l in listed) {
            val pin = live.firstOrNull { it.id == l.id }
            // A machine that is listed but not pinned here still gets a row, with no folder and
            // marked as not pinned.
            if (pin == null) {
                out += MachineRow(l.id, l.name, l.mode, l.fingerprint, l.lastSeen, "", null, false, l.items)
                continue
            }
            val fname = folders[pin.folderId]
            // Pinned rows show the pinned name and fingerprint rather than the server's.
            out += MachineRow(l.id, pin.name, l.mode, pin.fingerprint, l.lastSeen, pin.folderId, fname, true, l.items)
            val locker = MachineLocker(pin.id, pin.public)
            try {
                // A missing key is passed as an empty array, so check still runs on it instead of
                // being skipped.
                locker.check(l.signPub ?: ByteArray(0), l.boxPub ?: ByteArray(0))
            } catch (e: PinMismatch) {
                // On a mismatch the machine gets a warning, its last digest is dropped, and
                // nothing is sent to it.
                warnings[pin.id] = e.message ?: ""
                sent.remove(pin.id)
                continue
            }
            warnings.remove(pin.id)
            // Only the first MAX_ITEMS folder items are sent, and the digest covers that same
            // list.
            val mine = folderItems(items, pin.folderId).take(MAX_ITEMS)
            val h = digest(l.mode, pin, fname ?: "", mine)
            if (sent[pin.id] == h) continue
            // After a failed send the digest is removed, so the next run tries again.
            if (putFolder(v, pin, locker, l.mode, fname ?: "", mine)) sent[pin.id] = h else sent.remove(pin.id)
        }
        rows[vid] = out
    }

    private fun putFolder(
        v: ServerView,
        pin: PinnedMachine,
        locker: MachineLocker,
        mode: String,
        folderName: String,
        mine: List<VaultItem>,
    ): Boolean {
        // The body always carries the item ids and the locker's index; only in "allow" mode does
        // it also carry each item's locker output, keyed by item id.
        val body = buildJsonObject {
            put("ids", JsonArray(mine.map { JsonPrimitive(it.id) }))
            put("index", locker.index(indexOf(folderName, mine)))
            if (mode == "allow") {
                put("items", buildJsonObject {
                    for (i in mine) {
                        val t = locker.item(machineItem(i))
                        if (t.length <= MAX_LOCKED) put(i.id, t)
                    }
                })
            }
        }.toString()
        // Returns false when the server can't be reached, the same as when it refuses.
        val a = call(v, "PUT", "/${pin.id}/folder", body) ?: return false
        if (!a.good) {
            warnings[pin.id] = words(a)
            return false
        }
        warnings.remove(pin.id)
        return true
    }

    /**
     * Modes other than "ask" and "allow" are ignored. After a change the digest is dropped, so the
     * next sync sends the folder in the form the new mode needs.
     */
    fun setMode(v: ServerView, row: MachineRow, mode: String) {
        model.io {
            if (mode != "ask" && mode != "allow") return@io
            val body = buildJsonObject { put("mode", mode) }.toString()
            val a = call(v, "PUT", "/${row.id}", body) ?: return@io
            if (!a.good) { warnings[row.id] = words(a); return@io }
            sent.remove(row.id)
            keepSoon(v, viewing = true)
        }
    }

    fun remove(v: ServerView, row: MachineRow) { model.io { removeNow(v, row) } }

    /**
     * A 404 counts as done, because the machine is already gone. The pin, digest, warning, log and
     * row are then all dropped; on any other outcome the pin stays and the machine gets a warning.
     */
    internal fun removeNow(v: ServerView, row: MachineRow) {
        val a = call(v, "DELETE", "/${row.id}")
        if (a != null && (a.good || (a.ok && a.status == 404))) {
            val left = v.vault.machinePins().filter { it.id != row.id }
            v.vault.writeMachinePins(left)
            pins[v.conn.id] = left
            sent.remove(row.id)
            warnings.remove(row.id)
            reads.remove(row.id)
            rows[v.conn.id] = (rows[v.conn.id] ?: emptyList()).filter { it.id != row.id }
            return
        }
        warnings[row.id] = if (a != null) words(a) else NO_LINK_WORDS
    }

    fun loadReads(v: ServerView, row: MachineRow) { model.later { loadReadsNow(v, row) } }

    /**
     * Log lines name items by their current name in the machine's folder. Unknown "how" values are
     * skipped and only the first 20 lines are kept. A parse failure leaves the earlier lines as
     * they were.
     */
    internal fun loadReadsNow(v: ServerView, row: MachineRow) {
        val a = call(v, "GET", "/${row.id}/log") ?: return
        if (!a.good) return
        val byId = folderItems(v.items, row.folderId).associateBy { it.id }
        val lines = try {
            Json.parseToJsonElement(a.body).jsonObject["log"]!!.jsonArray.mapNotNull { e ->
                val o = e.jsonObject
                fun s(k: String) = o[k]?.jsonPrimitive?.contentOrNull ?: ""
                val what = byId[s("item")]?.name
                when (s("how")) {
                    "read" -> "Read ${what ?: "something no longer in its folder"}"
                    "refused" -> "You said no to ${what ?: "something not in its folder"}"
                    "asked" -> "Asked to read ${what ?: "something not in its folder"}"
                    "not_in_folder" -> "Tried something not in its folder"
                    else -> null
                }?.let { ReadLine(it, o["at"]?.jsonPrimitive?.longOrNull ?: 0L) }
            }
        } catch (e: Exception) {
            return
        }
        reads[row.id] = lines.take(20)
    }

    fun startAdd(v: ServerView) {
        add = MachineAdd(v.conn.id)
        model.go(Screen.AddMachine(v.conn.id))
    }

    fun makeCommand(v: ServerView) { model.io { makeCommandNow(v) } }

    /**
     * Requires an add that is ready. Ways are fetched once and reused on a retry. The set of known
     * machine ids is taken before a code is requested, so pollNow can tell the new machine from
     * existing ones.
     */
    internal fun makeCommandNow(v: ServerView) {
        val a = add ?: return
        if (!a.ready) return
        val s = sid(v) ?: run { a.message = "The ZalvoTix app doesn't list this server."; return }
        if (a.ways.isEmpty()) {
            a.ways = link?.where(s)?.ways ?: emptyList()
            if (a.ways.isEmpty()) {
                a.message = "The ZalvoTix app can't say where ${v.name} answers. Update it, then try again."
                return
            }
        }
        val listed = call(v, "GET") ?: run { a.message = NO_LINK_WORDS; return }
        if (!listed.good) { a.message = words(listed); return }
        a.known = (parseList(listed.body) ?: emptyList()).map { it.id }.toSet()
        val body = buildJsonObject { put("name", a.name.trim()); put("mode", a.mode) }.toString()
        val made = call(v, "POST", "/code", body) ?: run { a.message = NO_LINK_WORDS; return }
        if (!made.good) { a.message = words(made); return }
        val code = runCatching {
            Json.parseToJsonElement(made.body).jsonObject["code"]!!.jsonPrimitive.content
        }.getOrNull() ?: run { a.message = "The server's answer wasn't understood."; return }
        a.code = code
        // coerceIn keeps a stale choice in range: way 3 with two ways picks index 1.
        val w = a.ways[a.way.coerceIn(a.ways.indices)]
        a.command = command(w, code)
        a.message = null
        a.step = AddStep.WAITING
    }

    /**
     * The pin is lowercased and its colons are removed, and it is kept only if the result is 64
     * hex characters; anything else passes a null fp.
     */
    fun command(way: WhereWay, code: String): String {
        val fp = way.pin.lowercase().replace(":", "").takeIf { Regex("[0-9a-f]{64}").matches(it) }
        return "elberia machine pair '${MachinePairLink(way.url, fp, code).text()}'"
    }

    fun poll(v: ServerView) { model.later { pollNow(v) } }

    /**
     * Acts only while WAITING and takes the last listed machine whose id was not known. Both keys
     * must be present and 32 bytes long; otherwise the step stays WAITING and the user sees a
     * message.
     */
    internal fun pollNow(v: ServerView) {
        val a = add ?: return
        if (a.step != AddStep.WAITING) return
        val listed = call(v, "GET") ?: return
        if (!listed.good) return
        val item = (parseList(listed.body) ?: emptyList()).lastOrNull { it.id !in a.known } ?: return
        val signPub = item.signPub
        val boxPub = item.boxPub
        if (signPub == null || boxPub == null || signPub.size != 32 || boxPub.size != 32) {
            a.message = "The server showed keys that are not a machine's. Nothing was kept."
            return
        }
        val pub = MachinePublic(signPub, boxPub)
        a.foundPublic = pub
        a.found = MachineRow(item.id, item.name, item.mode, pub.fingerprint, item.lastSeen, a.folderId, null, false, 0)
        a.step = AddStep.CHECK
    }

    fun confirm(v: ServerView) { model.io { confirmNow(v) } }

    /**
     * Deletes the found machine on the server without checking the answer, then ends pairing.
     */
    fun reject(v: ServerView) {
        model.io {
            val a = add ?: return@io
            val found = a.found ?: return@io
            call(v, "DELETE", "/${found.id}")
            add = null
            model.go(Screen.Server(v.conn.id))
        }
    }

    /**
     * Any older pin with the same id is replaced, so a machine has at most one pin. If the write
     * fails, add stays so the user can retry. After a successful write, a sync with a fresh
     * snapshot is queued at once.
     */
    internal fun confirmNow(v: ServerView) {
        val a = add ?: return
        val found = a.found ?: return
        val pub = a.foundPublic ?: return
        val pin = PinnedMachine(found.id, found.name, pub.signPub, pub.boxPub, a.folderId)
        val folderName = v.vault.folders()[a.folderId] ?: ""
        val next = v.vault.machinePins().filter { it.id != pin.id } + pin
        if (!v.vault.writeMachinePins(next)) {
            a.message = "ElbeRia couldn't keep this in your vault. Open it again and retry."
            return
        }
        pins[v.conn.id] = next
        val mode = found.mode
        a.message = null
        add = null
        val snap = v.items.toList()
        val fol = v.vault.folders()
        exec(net) { syncNow(v, next, snap, fol) }
        model.go(Screen.Server(v.conn.id))
        KeyLog.info("machines: ${found.name} pinned ($mode, folder $folderName)")
    }

    fun cancelAdd(v: ServerView) { add = null; model.go(Screen.Server(v.conn.id)) }

    /**
     * For each server with pins, fetches pending asks. Asks from unpinned machines are ignored,
     * and an item not in the folder is refused at once without asking the user.
     */
    fun pollAsks() {
        if (model.keyring == null || link == null) return
        for (v in model.servers.toList()) {
            val list = pins[v.conn.id].orEmpty()
            if (list.isEmpty()) continue
            val a = call(v, "GET", "/asks") ?: continue
            if (!a.good) continue
            val asks = try {
                Json.parseToJsonElement(a.body).jsonObject["asks"]!!.jsonArray.map { it.jsonObject }
            } catch (e: Exception) {
                continue
            }
            for (ask in asks) {
                fun s(k: String) = ask[k]?.jsonPrimitive?.contentOrNull ?: ""
                val rid = s("id")
                val pin = list.firstOrNull { it.id == s("machine") } ?: continue
                if (!handled.add(rid)) continue
                val item = folderItems(v.items, pin.folderId).firstOrNull { it.id == s("item") }
                if (item == null) { answer(v, rid, null, pin); continue }
                // An ask without "expires" is given 100 s from now.
                val until = ask["expires"]?.jsonPrimitive?.longOrNull ?: (model.nowMs() + 100_000)
                val folderName = v.vault.folders()[pin.folderId] ?: ""
                exec(questions) {
                    // An ask with 3 s or less left is dropped without a reply. Otherwise the
                    // prompt waits until 3 s before expiry, held between 5 s and 110 s: 60 s left
                    // gives 57 s, and 4 s left gives 5 s.
                    if (until - model.nowMs() <= 3_000) return@exec
                    val wait = (until - model.nowMs() - 3_000).coerceIn(5_000, 110_000)
                    val yes = model.askMachine(
                        "Allow ${pin.name} to read ${item.name}?",
                        "It is in its folder $folderName.",
                        wait,
                    )
                    model.later { answer(v, rid, if (yes) item else null, pin) }
                }
            }
            // Once more than 500 ids are held, the set is emptied.
            if (handled.size > 500) handled.clear()
        }
    }

    /**
     * Every failure along the way refuses the ask. The machine's keys are fetched again and
     * checked against the pin before the item is sent.
     */
    internal fun answer(v: ServerView, rid: String, item: VaultItem?, pin: PinnedMachine) {
        fun refuse() {
            call(v, "POST", "/asks/$rid", buildJsonObject { put("allow", false) }.toString())
        }
        if (item == null) { refuse(); return }
        // Use the item as it is in the folder now, not the copy from when the question was asked.
        val current = folderItems(v.items, pin.folderId).firstOrNull { it.id == item.id } ?: run { refuse(); return }
        val a = call(v, "GET", "/${pin.id}")?.takeIf { it.good } ?: run { refuse(); return }
        val m = try {
            Json.parseToJsonElement(a.body).jsonObject["machine"]!!.jsonObject
        } catch (e: Exception) {
            refuse(); return
        }
        val locker = MachineLocker(pin.id, pin.public)
        try {
            locker.check(
                BwCrypto.unb64(m["signPub"]!!.jsonPrimitive.content),
                BwCrypto.unb64(m["boxPub"]!!.jsonPrimitive.content),
            )
        } catch (e: PinMismatch) {
            warnings[pin.id] = e.message ?: ""; refuse(); return
        } catch (_: Exception) {
            refuse(); return
        }
        // The ask id is passed to the locker together with the item.
        val locked = locker.answer(machineItem(current), rid)
        val delivered = call(
            v,
            "POST",
            "/asks/$rid",
            buildJsonObject { put("allow", true); put("locked", locked) }.toString(),
        )?.good == true
        // The activity line is added only when the server accepts the reply.
        if (delivered) model.later { model.activity.add("You let ${pin.name} read ${current.name}") }
    }

    /**
     * Empties every map and the pairing state.
     */
    fun lock() {
        rows.clear(); warnings.clear(); reads.clear(); problem.clear()
        pins.clear(); sent.clear(); lastRun.clear(); handled.clear()
        add = null
    }
}
