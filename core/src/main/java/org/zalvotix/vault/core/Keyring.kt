package org.zalvotix.vault.core

import java.io.IOException
import kotlin.math.max

/**
 * Knows the Keyring from end to end: how to open it, how to read it, how to
 * change it and write it back.
 */
class Keyring private constructor(
    private val file: ConnectorFile,
    private val store: ConnectorStore,
    private var main: String,
    data: ConnectorData,
    private var dk: ByteArray? = null,
    format: Int = 2,
    /** Where 'now' comes from. */
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** The servers, what is gone, and the recovery wrap, as last committed. */
    var data: ConnectorData = data
        private set

    /** True when the Keyring is written as format 3, the id-only file. */
    private var v3: Boolean = format == 3

    /** Where every sealed file is copied after it has been sealed. */
    var backup: ConnectorBackup? = null

    /** Fired when a backup has been written. */
    var onBackupSaved: (() -> Unit)? = null

    /** True while the latest file has not reached the backup. */
    var backupPending: Boolean = false
        private set

    /** Called after a change made through this Keyring. */
    var onChange: (() -> Unit)? = null

    /** The last bytes that went to disk, so the backup receives the very same ones. */
    private var lastSealed: String? = null

    /** Where the 'bare' entries know their addresses. */
    var places: PlacesBook? = null
        private set

    /** When the book was last saved on behalf of each server. */
    private val lastSaved = HashMap<String, Long>()

    /** Servers whose learned apps have not been saved yet. */
    private val held = HashSet<String>()

    val servers: List<ConnServer> get() = data.servers

    /** Whether format 3 must be written. Once on, it stays on. */
    private fun wantV3(d: ConnectorData): Boolean {
        // A single unplaced entry switches format 3 on, and nothing here switches it off again.
        if (d.servers.any { it.unplaced }) v3 = true
        return v3
    }

    fun server(id: String) = data.servers.find { it.id == id }

    /** Stamps the change, writes it, and tells the listener. */
    private fun commit(d: ConnectorData) {
        commitStamped(stamp(data, d))
        onChange?.invoke()
    }

    private fun stamp(old: ConnectorData, d: ConnectorData): ConnectorData {
        val now = clock()
        val oldBy = old.servers.associateBy { it.id }
        val servers = d.servers.map { n ->
            val o = oldBy[n.id]
            when {
                // Equal save for the time: nothing changed, so the old time stands.
                o != null && o.copy(at = 0) == n.copy(at = 0) -> n.copy(at = o.at)
                else -> n.copy(at = max(now, (o?.at ?: 0L) + 1))
            }
        }
        // A server that is present again is no longer gone.
        val gone = d.gone.toMutableMap()
        // Every server in the new list is taken off the gone map, whatever d says about it.
        servers.forEach { gone.remove(it.id) }
        return ConnectorData(servers, gone, d.recovery)
    }

    private fun commitStamped(d: ConnectorData) {
        // A server leaving the list: keep the current file aside first.
        if (data.servers.any { o -> d.servers.none { it.id == o.id } }) {
            // This must run before data and lastSealed change, because sealedNow returns the file
            // of the state being replaced. If keeping the copy fails, the commit still goes on.
            runCatching { store.keepAside("dropped-${clock()}", sealedNow()) }
        }
        data = d
        // The data key is taken from the recovery wrap before sealing, so the file is sealed with
        // the key that the recovery key opens.
        d.recovery?.let { dk = BwCrypto.unb64(it.dk) }
        val v = wantV3(d)

        // This may fill in bare entries in data, but the file below is sealed from d, so bare
        // entries stay bare on disk.
        syncPlaces()

        val sealed = file.seal(d, main, dataKey(), d.recovery?.wrap, v)

        // The backup is written before the local disk.
        backup?.let { b ->
            backupPending = !(try { b.put(sealed) } catch (e: IOException) { false })
            if (!backupPending) onBackupSaved?.invoke()
        }
        store.write(sealed)
        lastSealed = sealed
    }

    /** Sends the last file to the backup if it has not reached it yet. */
    fun flushBackup(): Boolean {
        val b = backup ?: return true
        // With no cached file the store's copy is used. With neither, there is nothing to send.
        val sealed = lastSealed ?: store.read() ?: return true
        if (!backupPending) return true
        backupPending = !(try { b.put(sealed) } catch (e: IOException) { false })
        if (!backupPending) onBackupSaved?.invoke()
        return !backupPending
    }

    /** Sends the current file to the backup without touching the disk. */
    fun pushBackup(): Boolean {
        val b = backup ?: return true
        // sealedNow may seal the current data and cache it when nothing has been sealed yet.
        val put = try { b.put(sealedNow()) } catch (e: IOException) { false }
        backupPending = !put
        if (!backupPending) onBackupSaved?.invoke()
        return !backupPending
    }

    // An id that is not held leaves the list as it is, but it is still committed and written.
    private fun edit(id: String, f: (ConnServer) -> ConnServer) =
        commit(data.copy(servers = data.servers.map { if (it.id == id) f(it) else it }))

    /** Adds a server, or replaces the one with the same id. */
    fun put(s: ConnServer) = commit(data.copy(servers = data.servers.filter { it.id != s.id } + s))

    /** Sets the current password and drops any pending one. */
    fun setPassword(id: String, password: String) =
        edit(id) { it.copy(password = password, next = null, separate = false) }

    /** The new one is written down, the old one keeps standing until it is switched over. */
    fun setNext(id: String, next: String?) = edit(id) { it.copy(next = next) }

    /** The pending password becomes the current one. */
    fun promote(id: String) = edit(id) { it.copy(password = it.next ?: it.password, next = null) }

    /** Marks the account as a separate one. */
    fun keepSeparate(id: String) = edit(id) { it.copy(password = null, next = null, separate = true) }

    fun changeMain(new: String) {
        this.main = new
        commit(data)
        places?.let { p -> runCatching { p.save(new, true, dataKey()) } }
    }

    // ---- The places the servers answer at ------------------------------

    /** Opens the book with the data key; false when that fails. */
    fun usePlacesFast(book: PlacesBook): Boolean {
        // An exception while loading counts as failure, and the book is then not attached.
        if (!runCatching { book.loadFast(dataKey()) }.getOrDefault(false)) return false
        places = book
        syncPlaces()
        return true
    }

    /** Opens the book with the main password; a failure leaves it as it is. */
    fun usePlaces(book: PlacesBook) {
        // A failed load is ignored, and the book is attached anyway.
        runCatching { book.load(main) }
        places = book
        syncPlaces()
    }

    /** Teaches the book the current servers, saves it, and fills in the bare entries. */
    private fun syncPlaces() {
        val p = places ?: return
        // A failure to learn or save is ignored, and bare entries are still filled in.
        runCatching { p.learn(data.servers); p.save(main, dk = dataKey()) }
        materialise()
    }

    /** Replaces every bare entry with what the book knows of it. */
    private fun materialise() {
        val p = places ?: return
        val m = data.servers.map { if (it.bare) p.resolve(it) else it }
        // data is replaced only when an entry actually changed.
        if (m != data.servers) data = data.copy(servers = m)
    }

    fun placesKey(): ByteArray = dataKey()

    /**
     * Records the account e-mail of a server. A full entry that still holds
     * the placeholder e-mail takes the new one. True if anything changed.
     */
    fun noteAccount(id: String, email: String): Boolean {
        val p = places ?: return false
        return runCatching {
            var changed = p.learnAccount(id, email)
            if (changed) { materialise(); p.save(main, dk = dataKey()) }
            val server = data.servers.firstOrNull { it.id == id }
            // The placeholder is matched without regard to case. A bare entry takes its e-mail
            // from the book instead.
            if (server != null && !server.bare && server.email.equals("vault@elberia.invalid", true) &&
                !server.email.equals(email, true)) {
                edit(id) { it.copy(email = email) }
                changed = true
            }
            changed
        }.getOrDefault(false)
    }

    /**
     * Records an app seen on a server. The book is saved at most once every
     * SAVE_EVERY_MS per server. True if the book learned something.
     */
    fun noteSeen(id: String, seen: AppSeen): Boolean {
        val p = places ?: return false
        return runCatching {
            val changed = p.learnApp(id, seen)
            if (changed) materialise()
            if (changed) held.add(id)
            if (held.contains(id)) {
                val now = clock()
                val l = lastSaved[id]
                // With no earlier save the fallback is half of Long.MIN_VALUE, so the first save
                // for a server happens at once and the subtraction cannot overflow. For example, a
                // last save at 100000 and now at 125000 gives 25000, which is under 30000, so the
                // save waits.
                if (now - (l ?: Long.MIN_VALUE / 2) >= SAVE_EVERY_MS) {
                    p.save(main, dk = dataKey())
                    // One save writes the whole book, so everything held for every server is now
                    // saved and the whole set is cleared, not only this id.
                    lastSaved[id] = now; held.clear()
                }
            }
            changed
        }.getOrDefault(false)
    }

    /** Makes the book forget where a server is, and leaves a bare entry. */
    fun unplace(id: String): Boolean {
        val p = places ?: return false
        // Only bare entries can be unplaced, unless the Keyring is already in format 3.
        if (!data.servers.any { it.id == id && (it.bare || v3) }) return false
        return runCatching {
            if (!p.unplace(id)) return@runCatching false
            val list = data.servers.map {
                if (it.id != id) it
                else ConnServer(id = it.id, name = "", addresses = emptyList(),
                    email = "vault@elberia.invalid", password = it.password,
                    next = it.next, separate = it.separate, at = it.at, sid = it.sid,
                    bare = true)
            }
            // Set directly, not through commit: nothing is stamped or written and onChange does
            // not fire. The bare entry keeps its old time.
            data = data.copy(servers = list)
            held.remove(id)
            p.save(main, dk = dataKey())
            true
        }.getOrDefault(false)
    }

    /** Records a name and address the user has typed in for a server. */
    fun noteTyped(id: String, sid: String?, name: String, address: String): Boolean {
        val p = places ?: return false
        return runCatching {
            val changed = p.learnTyped(id, sid, name, address)
            if (changed) { p.save(main, dk = dataKey()); materialise() }
            changed
        }.getOrDefault(false)
    }

    /** A bare entry as the book knows it, or the entry itself. */
    fun resolve(c: ConnServer): ConnServer =
        if (c.bare) places?.resolve(c) ?: c else c

    /** The last sealed file, sealing the current data if there is none yet. */
    fun sealedNow(): String =
        lastSealed ?: file.seal(data, main, dataKey(), data.recovery?.wrap, wantV3(data)).also {
            lastSealed = it
        }

    // ---- Merging with another Keyring ------------------------------

    /** Merges a remote copy in; true if anything changed. */
    fun mergeIn(remote: ConnectorData): Boolean {
        // In format 3, arriving full entries are kept as bare ones.
        val stripped = if (v3)
            remote.copy(servers = remote.servers.map { arriving(it) })
        else remote
        val merged = ConnectorMerge.merge(data, stripped)
        // When the merge changes nothing, nothing is written.
        if (merged == data) return false
        // commitStamped keeps the times that the merge chose and does not fire onChange.
        commitStamped(merged)
        return true
    }

    fun superseded(): Set<String> = supersededIn(data)

    /** The entries sharing a sid, newest first. */
    fun entriesWithSid(sid: String): List<ConnServer> =
        data.servers.filter { it.sid == sid }
            .sortedWith(compareByDescending<ConnServer> { it.at }.thenBy { it.id })

    /** Makes a superseded entry the newest of those sharing its sid. */
    fun prefer(id: String): Boolean {
        val e = server(id) ?: return false
        val sid = e.sid ?: return false
        if (!superseded().contains(id)) return false
        // This list is never empty, because the entry itself carries this sid.
        val top = data.servers.filter { it.sid == sid }.maxOf { it.at }
        commitStamped(data.copy(servers = data.servers.map {
            // The entry lands above every other entry with the same sid. For example, a top of
            // 5000 with the clock at 4000 gives 5001.
            if (it.id == id) it.copy(at = max(clock(), top + 1)) else it
        }))
        onChange?.invoke()
        return true
    }

    /** Brings back servers from older copies that this Keyring no longer holds. */
    fun heal(copies: List<String>): List<ConnServer> {
        val back = LinkedHashMap<String, ConnServer>()
        for (t in copies) {
            val o = openForeign(t) as? ConnectorOpen.Ok ?: continue
            // A format 3 copy is skipped while this Keyring is in format 2.
            if (o.format == 3 && !v3) continue
            for (s in o.data.servers) {
                if (server(s.id) == null) {
                    // A server whose sid is already held here is not brought back.
                    if (s.sid != null && data.servers.any { it.sid == s.sid }) continue
                    val cur = back[s.id]
                    // Among several copies the entry with the latest time wins. On a tie, the
                    // first one seen stays.
                    if (cur != null && s.at <= cur.at) continue
                    back[s.id] = s
                }
            }
        }
        if (back.isEmpty()) return emptyList()
        // commitStamped keeps the times the entries had in the old copies.
        commitStamped(data.copy(servers = data.servers + back.values.map { if (v3) arriving(it) else it }))
        onChange?.invoke()
        // Entries are looked up again after the commit, so they come back as they now stand in
        // data.
        return back.keys.mapNotNull { server(it) }
    }

    fun healFromAsides(): List<ConnServer> = heal(store.asides().map { it.second })

    /** A full entry arriving into format 3 is kept as a bare one. */
    private fun arriving(e: ConnServer): ConnServer =
        if (e.bare) e
        else ConnServer(e.id, "", emptyList(), "vault@elberia.invalid", e.password,
            e.next, e.separate, e.at, sid = e.sid, bare = true)

    val idOnly: Boolean get() = v3

    /** The newest copy kept aside in an older format, other than dropped ones. */
    fun movedFrom(): Pair<String, String>? = store.asides().lastOrNull {
        val t = it.second.trim()
        // Copies kept aside when a server was dropped are skipped. This is the last match in the
        // order that asides() gives.
        !it.first.startsWith("dropped") && (t.startsWith("LVCONN2 ") || t.startsWith("LVCONN1 "))
    }

    fun resolved(): ConnectorData = data.copy(servers = data.servers.map { resolve(it) })

    /** Checks a newly sealed file; returns what is wrong with it, or null. */
    private fun proves(text: String, expect: ConnectorData, kind: Int): String? {
        val ok = file.open(text, main) as? ConnectorOpen.Ok
            ?: return "The new file does not open with the Keyring password."
        if (ok.format != kind) return "The new file is not the kind it should be."
        if (ok.data != expect) return "The new file does not say the same as the old one."
        val r = expect.recovery
        if (r != null) {
            if (ok.recovery != r.wrap) return "The new file lost its recovery key."
            if (file.openWithDataKey(text, BwCrypto.unb64(r.dk)) !is ConnectorOpen.Ok)
                return "The recovery key would not open the new file."
        }
        return null
    }

    /** Rewrites the Keyring in format 3, keeping the old file aside under [stamp]. */
    fun moveToIdOnly(stamp: String): Move {
        if (v3) return Move.Already
        val book = places ?: return Move.Refused(
            "This device keeps no list of where your servers are, so the Keyring was left as it is.")
        val oldText = store.read() ?: return Move.Refused(
            "The Keyring file could not be read, so it was left as it is.")
        if (file.open(oldText, main) !is ConnectorOpen.Ok) return Move.Refused(
            "The Keyring file on this device did not open again just now, so it was left as it is.")
        val rec = data.recovery
        // The move is refused when the key that seals the file differs from the one the recovery
        // key unwraps.
        if (rec != null && !dataKey().contentEquals(BwCrypto.unb64(rec.dk)))
            return Move.Refused("The recovery key does not match this Keyring's file, so it was left as it is.")

        val full = data.servers.filter { !it.bare }
        // Any exception from learn or save counts as not saved.
        val saved = try { book.learn(data.servers); book.save(main, true, dataKey()) } catch (e: Exception) { false }
        if (!saved) return Move.Refused(
            "This device could not save where your servers are, so the Keyring was left as it is.")
        // Every full entry must read back from the saved book unchanged.
        val back = book.readBack(main)
        // Each full entry is looked up as a bare one and must match in name, addresses, e-mail,
        // copies and cert.
        val whole = full.all { e ->
            val r = back.resolve(ConnServer(e.id, "", emptyList(), "vault@elberia.invalid",
                sid = e.sid, bare = true))
            r.addresses == e.addresses && r.name == e.name &&
                r.email == e.email && r.copies == e.copies && r.cert == e.cert
        }
        if (!whole) return Move.Refused(
            "This device's list of where your servers are did not read back right, so the Keyring was left as it is.")

        // The copy must be listed again under this stamp with exactly the old text before the old
        // file is replaced.
        if (!store.keepAside(stamp, oldText) || store.asides().none { it.first == stamp && it.second == oldText })
            return Move.Refused("A dated copy of the Keyring could not be kept, so it was left as it is.")

        val newText = file.seal(data, main, dataKey(), rec?.wrap, true)
        proves(newText, data.idView(), 3)?.let { return Move.Refused("$it The Keyring was left as it is.") }
        try { store.write(newText) }
        catch (e: Exception) { runCatching { store.write(oldText) };
            return Move.Refused("The new Keyring file could not be written, so the old one was kept.") }
        if (store.read() != newText) {
            runCatching { store.write(oldText) }
            return Move.Refused("The new Keyring file did not read back, so the old one was put back.")
        }
        // Format 3 is switched on only after the new file has been proved, written and read back.
        v3 = true; lastSealed = newText
        if (backup != null) pushBackup()
        return Move.Moved
    }

    /** Rewrites the Keyring in format 2 again, keeping the current file aside. */
    fun goBack(stamp: String): Move {
        if (!v3) return Move.Already
        // The file kept aside before the move, to fill in unplaced servers.
        val old = movedFrom()?.second
            ?.let { file.open(it, main) as? ConnectorOpen.Ok }?.data
        val oldBy = old?.servers?.associateBy { it.id } ?: emptyMap()

        val servers = data.servers.map { e ->
            val r = resolve(e)
            // An entry the book can resolve is used as it resolves. An unplaced one needs a full
            // entry from the copy kept aside, and it keeps this Keyring's passwords, time and sid.
            if (!r.unplaced) r.copy(bare = false)
            else oldBy[e.id]?.takeIf { !it.bare }
                ?.let { o -> o.copy(password = e.password, next = e.next,
                       separate = e.separate, at = e.at, sid = e.sid ?: o.sid) }
        }
        // A null here means an unplaced server that has no full entry in the old copy.
        if (servers.any { it == null })
            return Move.Refused("Your Keyring holds vaults whose servers this device does not know yet, so it stays as it is.")

        val full = data.copy(servers = servers.filterNotNull().map { it.copy(bare = false) })
        val cur = store.read() ?: return Move.Refused("The Keyring file could not be read, so it was left as it is.")
        if (!store.keepAside("$stamp-idonly", cur)) return Move.Refused(
            "A dated copy of the Keyring could not be kept, so it was left as it is.")
        val newText = file.seal(full, main, dataKey(), full.recovery?.wrap, false)
        proves(newText, full, 2)?.let { return Move.Refused("$it The Keyring was left as it is.") }
        try { store.write(newText) }
        catch (e: Exception) { runCatching { store.write(cur) }
            return Move.Refused("The old Keyring file could not be written, so the new one was kept.") }
        if (store.read() != newText) { runCatching { store.write(cur) }
            return Move.Refused("The old Keyring file did not read back, so the new one was put back.") }
        // data, the format and the cached file change only once the new file is on disk.
        data = full; v3 = false; lastSealed = newText
        if (backup != null) pushBackup()
        return Move.Moved
    }

    // ---- passwords and recovery ----------------------------------------

    private fun dataKey(): ByteArray = dk ?: BwCrypto.random(32).also { dk = it }

    val hasRecovery: Boolean get() = data.recovery != null

    /** Makes a new recovery key, stores its wrap, and returns the key for the user. */
    fun makeRecoveryKey(): String {
        val rk = Recovery.make()
        val newDk = BwCrypto.random(32)
        commit(data.copy(recovery = RecoveryWrap(
            dk = BwCrypto.b64(newDk),
            wrap = Recovery.wrap(rk, newDk),
            at = max(clock(), (data.recovery?.at ?: 0L) + 1))))
        return Recovery.format(rk)
    }

    /** Uses a recovery key given from outside. */
    fun setRecoveryKey(rk: ByteArray) {
        // A recovery key given from outside must be exactly 20 bytes.
        require(rk.size == Recovery.BYTES)
        val newDk = BwCrypto.random(32)
        commit(data.copy(recovery = RecoveryWrap(
            dk = BwCrypto.b64(newDk),
            wrap = Recovery.wrap(rk, newDk),
            at = max(clock(), (data.recovery?.at ?: 0L) + 1))))
    }

    /** The key is made now, but written only when the returned action runs. */
    fun prepareRecoveryKey(): Pair<String, () -> Unit> {
        val rk = Recovery.make()
        val newDk = BwCrypto.random(32)
        // Until the returned action runs, nothing is stored and the old recovery key still stands.
        return Recovery.format(rk) to {
            commit(data.copy(recovery = RecoveryWrap(
                dk = BwCrypto.b64(newDk),
                wrap = Recovery.wrap(rk, newDk),
                at = max(clock(), (data.recovery?.at ?: 0L) + 1))))
        }
    }

    // ---- Opening files from elsewhere --------------------------------

    fun openForeign(sealed: String): ConnectorOpen = file.open(sealed, main)

    // ---- servers ------------------------------------------------

    fun addresses(id: String, addresses: List<String>) = edit(id) { it.copy(addresses = addresses) }

    /** Sets the single copy endpoint of a server, or none. */
    fun setCopy(id: String, endpoint: CopyEndpoint?) =
        setCopies(id, listOfNotNull(endpoint))

    /** Sets the copy endpoints of a server; nothing is written when they are unchanged. */
    fun setCopies(id: String, list: List<CopyEndpoint>) {
        val current = server(id)?.copies
        // When the list is the same, nothing is stamped or written.
        if (current == list) return
        edit(id) { it.copy(copies = list) }
    }

    companion object {
        /** How long the book waits between saves for learned apps. */
        const val SAVE_EVERY_MS = 30000L

        fun create(store: ConnectorStore, main: String, iterations: Int = DEFAULT_ITERATIONS,
                   clock: () -> Long = { System.currentTimeMillis() }): Keyring {
            val k = Keyring(ConnectorFile(iterations), store, main, ConnectorData(), clock = clock)
            // A new Keyring is written at once, which also makes its data key.
            k.commit(k.data)
            return k
        }

        /** Opens the backup copy and writes it to the local store. */
        fun restore(store: ConnectorStore, backup: ConnectorBackup, main: String,
                    iterations: Int = DEFAULT_ITERATIONS): Pair<Keyring?, ConnectorProblem?> {
            val text = backup.get() ?: return null to ConnectorProblem.DAMAGED
            val f = ConnectorFile(iterations)
            return when (val o = f.open(text, main)) {
                is ConnectorOpen.Ok -> {
                    // The backup's text is written over the local file before the Keyring is
                    // built. The returned Keyring keeps that backup.
                    store.write(text)
                    Keyring(f, store, main, o.data, dk = o.dk,
                        format = o.format).also { it.backup = backup } to null
                }
                is ConnectorOpen.Failed -> null to o.why
            }
        }

        /** Takes over a sealed file from elsewhere. */
        fun adopt(store: ConnectorStore, sealed: String, main: String,
                  iterations: Int = DEFAULT_ITERATIONS): Pair<Keyring?, ConnectorProblem?> {
            val f = ConnectorFile(iterations)
            return when (val o = f.open(sealed, main)) {
                is ConnectorOpen.Ok -> {
                    store.write(sealed)
                    Keyring(f, store, main, o.data, dk = o.dk, format = o.format) to null
                }
                is ConnectorOpen.Failed -> null to o.why
            }
        }

        fun open(store: ConnectorStore, main: String,
                 iterations: Int = DEFAULT_ITERATIONS): Pair<Keyring?, ConnectorProblem?> {
            val text = store.read() ?: return null to ConnectorProblem.DAMAGED
            val f = ConnectorFile(iterations)
            return when (val o = f.open(text, main)) {
                is ConnectorOpen.Ok -> Keyring(f, store, main, o.data, dk = o.dk, format = o.format) to null
                is ConnectorOpen.Failed -> null to o.why
            }
        }

        /** Takes over a sealed file with its recovery key, under a new main password. */
        fun adoptWithRecovery(store: ConnectorStore, sealed: String, recoveryKey: String, newMain: String,
                              iterations: Int = DEFAULT_ITERATIONS): Pair<Keyring?, ConnectorProblem?> {
            val f = ConnectorFile(iterations)
            return when (val o = f.openWithRecovery(sealed, recoveryKey)) {
                is ConnectorOpen.Ok -> {
                    val k = Keyring(f, store, newMain, o.data, dk = o.dk, format = o.format)
                    // Written at once under the new main password.
                    k.commit(k.data)
                    k to null
                }
                is ConnectorOpen.Failed -> null to o.why
            }
        }

        /** Opens the local file with the recovery key, under a new main password. */
        fun openWithRecovery(store: ConnectorStore, recoveryKey: String, newMain: String,
                             iterations: Int = DEFAULT_ITERATIONS): Pair<Keyring?, ConnectorProblem?> {
            val text = store.read() ?: return null to ConnectorProblem.DAMAGED
            val f = ConnectorFile(iterations)
            return when (val o = f.openWithRecovery(text, recoveryKey)) {
                is ConnectorOpen.Ok -> {
                    val k = Keyring(f, store, newMain, o.data, dk = o.dk, format = o.format)
                    // This writes the file at once under the new main password.
                    k.commit(k.data)
                    k to null
                }
                is ConnectorOpen.Failed -> null to o.why
            }
        }
    }
}
