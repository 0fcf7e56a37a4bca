/*
 * Keeps one vault account usable whether or not its main server answers. It signs in through
 * client against the main address, holds the unwrapped user key and password in memory, and keeps
 * an encrypted DeviceCopy in store under config.id that reads and writes go through. persist()
 * writes the copy back after changes. When the main server can't be reached, open() tries the
 * configured standbys, which are probed in parallel and ordered by StandbyChoice, and otherwise
 * unlocks the device copy. Writes made while the main server is known to be down are queued as Ops
 * and replayed by replayAndRefresh() on the next online open or sync().
 */
package org.zalvotix.vault.core

import java.io.IOException
import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

// The default email address, used when no address of your own is set.
const val DEFAULT_EMAIL = "vault@elberia.invalid"

const val DEFAULT_ITERATIONS = 600_000

/**
 * Iteration count that create() and createVia() pass to Kdf.pbkdf2 by default. probe() reports
 * FOUND only when prelogin gives kdf type 0 with exactly this count, so an account made with any
 * other count reads as NO_VAULT.
 */
const val ACCOUNT_ITERATIONS = 600_100

/**
 * Time and transport are injected. copyHttp builds one Http per standby from its certSha256 with
 * pinOnly = true and 3 s connect and read limits. probeHttp, when given, carries only the
 * reachability checks. clock and sleeper drive every timeout and wait below. deviceId defaults to
 * a fresh random UUID, so each instance built without one signs in as a new device.
 */
class ServerVault(
    config: ServerConfig,
    private val http: Http,
    private val store: CopyStore,
    private val deviceId: String = java.util.UUID.randomUUID().toString(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val copyHttp: (CopyEndpoint) -> Http = { ep ->
        PinnedHttp(ep.certSha256, pinOnly = true, connectMs = 3000, readMs = 3000)
    },
    probeHttp: Http? = null,
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    private val deviceType: Int = 8,
) {
    // Changed only through setStandbys(). client and probeClient stay bound to the address given
    // at construction.
    var config: ServerConfig = config
        private set
    // Carries all account traffic on the main server.
    private val client: BwClient = BwClient(http, config.address, deviceId, deviceType = deviceType)
    // Differs from client only in its Http. mainDownReason(), retry() and probe() use it, so
    // reachability checks can run over probeHttp; without one they fall back to http.
    private val probeClient: BwClient = BwClient(probeHttp ?: http, config.address, deviceId, deviceType = deviceType)
    // key is set on every successful unlock and cleared first thing by open() and by forgetCopy().
    // A non-null key is what isOpen reports, and every read returns empty without it.
    private var key: UserKey? = null
    // Kept so retry(), refreshFromStandby() and loginHash() can act without asking the user again.
    private var password: String? = null
    // The device's saved copy, loaded once here. It stays null until a first online sign-in or a
    // standby open builds one, and forgetCopy() clears it again.
    private var copy: DeviceCopy? = store.read(config.id)?.let { DeviceCopy.parse(it) }
    // backupName of the standby the vault is open over. openOnCopy sets it; markOnline(), open()
    // and setStandbys with an empty list clear it. While it is set, writeStandbyList,
    // pullIfChanged and canShare refuse, and retry() waits for a steady main server.
    var viaCopy: String? = null
        private set
    // Set together with standbyClient by openOnCopy. refreshFromStandby() returns false at once
    // while this is null.
    var activeStandby: CopyEndpoint? = null
        private set
    // Age of the data shown offline: the standby's fetchedAt (0 when opened without a status) or
    // the device copy's syncedAt.
    var viaCopyAt: Long = 0
        private set
    // Signed-in session from openOnCopy, reused by refreshFromStandby() until it fails.
    private var standbyClient: BwClient? = null
    // far in the past, yet clock() minus it cannot overflow
    private var standbyRefreshAt: Long = Long.MIN_VALUE / 2
    // Uses the same sentinel as standbyRefreshAt, so mainKnownDown() stays false until
    // markOffline() records a real failure time.
    private var lastMainFailAt: Long = Long.MIN_VALUE / 2
    // retry() uses these to time how long the main server has answered while the vault is on a
    // standby. upFirstAt is the first answer seen, and markOnline, markOffline, open and any
    // failed probe reset upStreak to 0.
    private var upStreak = 0
    private var upFirstAt = 0L
    // Set when a standby's certificate didn't match: on CertificateMismatch in openOnCopy, or by
    // openOnStandbys when any probe returned WrongCertificate. Any successful online or standby
    // open clears it.
    var copyCertificateWrong = false
        private set

    // Only the standby list changes here. An empty list also clears viaCopy, activeStandby and the
    // certificate flag, but a vault already open over a standby keeps its key and copy.
    fun setStandbys(list: List<CopyEndpoint>) {
        config = config.copy(standbys = list)
        if (list.isEmpty()) {
            viaCopy = null
            activeStandby = null
            copyCertificateWrong = false
        }
    }

    // A single endpoint becomes a one-item list; null clears all standbys.
    fun setCopyEndpoint(ep: CopyEndpoint?) = setStandbys(listOfNotNull(ep))

    val syncDomains: BwClient.SyncDomains
        get() = client.syncDomains

    // Null when locked, when offline, or when the call fails. refreshStandbys uses it as the
    // revision the standbys have to reach.
    fun mainRevision(): Long? =
        if (key != null && !offline) {
            try { client.revisionDate() } catch (_: IOException) { null } catch (_: ServerRefused) { null }
        } else null

    // Set by any failed main-server call and by standby or copy opens. Only markOnline() and a
    // successful online open() clear it.
    var offline = false
        private set
    // Number of ciphers the last allItems() pass couldn't decrypt, not counting ones queued for
    // deletion. @Volatile so getUnreadable() on another thread sees the latest count.
    @Volatile private var unreadable = 0
    // Decrypted organization keys, stored with the user key instance and the encrypted org keys
    // and private key they came from. orgKeys() reuses them only while all three match.
    private var orgCache: Triple<UserKey, Pair<List<Pair<String, String>>, String>, Map<String, UserKey>>? = null

    // --- state ---

    val isOpen: Boolean get() = key != null
    val waiting: Int get() = copy?.queue?.size ?: 0
    val replaced: List<String> get() = copy?.replaced ?: emptyList()
    // 0 when there is no copy.
    val syncedAt: Long get() = copy?.syncedAt ?: 0L
    val hasCopy: Boolean get() = copy != null

    // --- open ---

    private fun markOnline() { offline = false; viaCopy = null; activeStandby = null; standbyClient = null; upStreak = 0 }
    // Records the time that mainKnownDown() measures from. Unlike markOnline, it leaves viaCopy
    // and the standby session untouched.
    private fun markOffline() { offline = true; lastMainFailAt = clock(); upStreak = 0 }

    // The main server failed within KNOWN_DOWN_MS: treat it as down without dialling it again.
    private fun mainKnownDown() = offline && clock() - lastMainFailAt < KNOWN_DOWN_MS

    // Writes the whole copy as JSON under config.id, and does nothing without a copy. Callers run
    // it after each change to ciphers, queue, folders or keys.
    private fun persist() { copy?.let { store.write(config.id, it.toJson()) } }

    /**
     * Open the vault. Main server reachable: prelogin, log in, replay the queue, sync, keep a copy.
     * Main server not reachable: a standby if there is one, else this device's copy.
     */
    fun open(password: String, twoStepCode: String? = null): Open {
        // Clears the key before trying, so a failed open leaves the vault locked rather than still
        // holding the previous session's key.
        this.key = null; viaCopy = null; activeStandby = null; standbyClient = null
        // The probe comes before any sign-in. When it fails, the vault goes straight to standbys
        // or the copy and login is never attempted.
        val reason = mainDownReason()
        if (reason != null) { markOffline(); return openWithoutMain(password, reason, twoStepCode) }
        return try {
            // prelogin returns the KDF parameters that the master key is derived with. An
            // unsupported KDF returns Refused with its reason and does not fall back to the copy.
            val kdf = client.prelogin(config.email)
            val master = try { BwCrypto.masterKey(password, config.email, kdf) }
                         catch (e: UnsupportedKdf) { return Open.Refused(e.why) }
            val answer = try { client.login(config.email, master, password, twoStepCode) }
                         catch (e: TwoFactorRequired) {
                             // With no code given, the caller is asked for one, with e.totp passed
                             // along. A code that was given and still triggers this is reported as
                             // wrong.
                             return if (twoStepCode == null) Open.NeedsCode(e.totp) else Open.WrongCode
                         }
                         catch (e: ServerRefused) {
                             // Bad password/code is user feedback. Other refusals fall back
                             // to this device's encrypted copy.
                             if (e.code == 400 || e.code == 401) return Open.WrongPassword
                             return refusedKeepCopy(password, e)
                         }
            // The server accepted the login, but a key that won't unwrap still means the derived
            // master key was wrong.
            val key = try { BwCrypto.unwrapUserKey(answer.wrappedKey, master) }
                      catch (e: BadKeyException) { return Open.WrongPassword }
            this.key = key; this.password = password

            // The first online open builds the device copy. Later opens keep the existing copy and
            // its queue but take the current kdf and wrapped key, so openOffline unlocks with the
            // same password the server accepts.
            val copy = this.copy ?: DeviceCopy(kdf = kdf, wrappedKey = answer.wrappedKey, ciphers = emptyList()).also { this.copy = it }
            copy.kdf = kdf; copy.wrappedKey = answer.wrappedKey
            // replayAndRefresh() sends queued changes and downloads everything before Online is
            // reported. If it throws IOException, the catch below falls back with the key already
            // set.
            offline = false; copyCertificateWrong = false; upStreak = 0; Open.Online(replayAndRefresh())
        } catch (e: IOException) {
            // A network failure during sign-in is handled the same way as a failed probe.
            markOffline()
            openWithoutMain(password, e.message ?: "no connection", twoStepCode)
        } catch (e: ServerRefused) {
            refusedKeepCopy(password, e)
        }
    }

    // For non-credential refusals, shows the device copy when the password unlocks it. Any other
    // outcome, a wrong password included, is reported as the server's refusal text.
    private fun refusedKeepCopy(password: String, e: ServerRefused): Open {
        KeyLog.info("vault ${config.id}: the server refused (${e.code}), ${if (copy==null) "no copy on this device yet" else "showing this device's copy"}")
        if (copy == null) return Open.Refused(e.message ?: "")
        return when (val r = openOffline(password, "the server refused (${e.code})")) {
            is Open.Offline -> r; else -> Open.Refused(e.message ?: "")
        }
    }

    /**
     * Null: the main server answered (a refusal counts as an answer); otherwise why it
     * could not be reached.
     */
    private fun mainDownReason(): String? = try { probeClient.prelogin(config.email); null } catch (e: IOException) { e.message ?: "no connection" } catch (e: ServerRefused) { null }

    /** Main down: over a standby if there is one, else this device's copy. A wrong
     *  password on a standby still gets a try on this device's copy. */
    private fun openWithoutMain(password: String, reason: String, code: String?): Open {
        // With no standbys configured, the device copy is the only fallback.
        if (config.standbys.isEmpty()) return openOffline(password, reason)
        val t = openOnStandbys(password, code)
        return when (t) {
            is CopyTry.Opened -> Open.Offline(reason, t.ep.backupName, viaCopyAt)
            is CopyTry.NeedsCode -> if (code == null) Open.NeedsCode(t.totp) else Open.WrongCode
            is CopyTry.Wrong -> run { openOffline(password, reason).let { if (it is Open.WrongPassword || it is Open.Unreachable) Open.WrongOnCopy(t.name) else it } }
            // No standby could be used, so the device copy is tried.
            CopyTry.Skip -> openOffline(password, reason)
        }
    }

    // Outcome of one standby attempt. Opened ends the search, NeedsCode stops it to ask for a
    // code, Wrong is remembered while the rest are tried, and Skip moves on.
    private sealed class CopyTry {
        class Opened(val ep: CopyEndpoint) : CopyTry()
        class NeedsCode(val totp: Boolean) : CopyTry()
        class Wrong(val name: String) : CopyTry()
        object Skip : CopyTry()
    }
    /** Asks all standbys for their status at once, so the wait is one PROBE_LIMIT_MS, not one per standby. */
    private fun probeStandbys(eps: List<CopyEndpoint>): List<Pair<CopyEndpoint, CopyStatusResult>> {
        // A thrown exception becomes Unreachable. A WrongCertificate result returned by status()
        // is kept for openOnStandbys.
        fun ask(ep: CopyEndpoint): CopyStatusResult =
            try { VaultCopyClient(copyHttp(ep)).status(ep) } catch (_: Exception) { CopyStatusResult.Unreachable }
        if (eps.size == 1) return listOf(eps[0] to ask(eps[0]))   // fast path: no pool
        // One daemon thread per standby, so the probes run at the same time instead of one after
        // another.
        val pool = java.util.concurrent.Executors.newFixedThreadPool(eps.size) {
            Thread(it, "elberia-probe").apply { isDaemon = true }
        }
        return try {
            val futures = eps.map { ep -> pool.submit<CopyStatusResult> { ask(ep) } }
            eps.zip(futures).map { (ep, f) ->
                ep to try {
                    // A future that has no result within PROBE_LIMIT_MS of this get, or that
                    // failed, counts as Unreachable.
                    f.get(PROBE_LIMIT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
                } catch (_: Exception) { CopyStatusResult.Unreachable }
            }
        } finally {
            // never block the caller on a lingering probe; daemon threads die with the JVM
            pool.shutdownNow()
        }
    }

    /** Try the standbys in the order StandbyChoice gives. The first one that opens or asks for a
     *  code decides; otherwise the first one that refused the password is reported. None -> Skip. */
    private fun openOnStandbys(password: String, code: String?): CopyTry {
        // Each standby is probed once, and that status goes with it into openOnCopy.
        val probed = probeStandbys(config.standbys)
        var wrong: CopyEndpoint? = null
        for ((ep, status) in StandbyChoice.order(probed)) {
            when (val t = openOnCopy(ep, password, code, status)) {
                is CopyTry.Opened -> { copyCertificateWrong = false; return t }
                is CopyTry.NeedsCode -> return t
                is CopyTry.Wrong -> { if (wrong == null) wrong = ep }
                else -> Unit
            }
        }
        // remember whether a standby showed an unexpected certificate
        copyCertificateWrong = probed.any { it.second is CopyStatusResult.WrongCertificate }
        // Example: standby A refuses the password and B is unreachable, giving Wrong with A's
        // backupName. If both are unreachable, the result is Skip.
        return wrong?.let { CopyTry.Wrong(it.backupName) } ?: CopyTry.Skip
    }

    // Signs in on one standby through its own client and takes its ciphers into the device copy
    // when they are newer. It then marks the vault open offline over that standby. IO failures,
    // refusals and certificate mismatches all return Skip, so the caller moves on to the next
    // standby.
    private fun openOnCopy(ep: CopyEndpoint, password: String, code: String?, status: CopyStatus?): CopyTry {
        val cl = BwClient(copyHttp(ep), ep.base, deviceId, deviceType = deviceType)
        try {
            // A 503 from the standby's gateway gets one retry after 3 s; any other GatewayDown
            // code is rethrown.
            val kdf = try { cl.prelogin(config.email) } catch (e: GatewayDown) {
                if (e.code != 503) throw e; sleeper(3000); cl.prelogin(config.email)
            }
            // An unsupported KDF on one standby just skips that standby.
            val master = try { BwCrypto.masterKey(password, config.email, kdf) } catch (e: UnsupportedKdf) { return CopyTry.Skip }
            fun signIn() = cl.login(config.email, master, password, code)
            val answer = try {
                try { signIn() } catch (e: GatewayDown) {
                    if (e.code != 503) throw e; sleeper(3000); signIn()
                }
            } catch (e: TwoFactorRequired) { return CopyTry.NeedsCode(e.totp) }
            catch (e: ServerRefused) {
                // 400 and 401 mean the password or code was wrong on this standby. Other refusals
                // skip it.
                return if (e.code == 400 || e.code == 401) CopyTry.Wrong(ep.backupName) else CopyTry.Skip
            }
            val key = try { BwCrypto.unwrapUserKey(answer.wrappedKey, master) }
                      catch (e: BadKeyException) { return CopyTry.Wrong(ep.backupName) }
            // A read-only standby may refuse sync; it still opens over this device's copy.
            val ciphers = try { cl.sync() } catch (e: ServerRefused) {
                // A read-only refusal leaves ciphers null. The standby can still open, but only
                // over data the device copy already has.
                if (!e.readOnly) return CopyTry.Skip
                null
            }
            // Revision is optional; when it is null, standbyIsNewer falls back to comparing cipher
            // dates.
            val rev = try { cl.revisionDate() } catch (_: Exception) { null }
            var c = this.copy
            if (c == null) {
                // With no device copy and no ciphers there is nothing to show, so the standby is
                // skipped.
                if (ciphers == null) return CopyTry.Skip
                c = DeviceCopy(kdf, answer.wrappedKey, ciphers, folders = cl.folders,
                                revision = rev ?: 0, syncedAt = clock(), orgKeys = cl.orgKeys, privateKey = cl.privateKey)
                // Queued local changes are laid over the downloaded list so they stay visible.
                c.ciphers = overlay(c.ciphers, c.queue)
                this.copy = c
            } else if (ciphers != null && standbyIsNewer(c, ciphers, rev)) {
                // Only a newer standby copy replaces this device's copy.
                c.kdf = kdf; c.wrappedKey = answer.wrappedKey; c.ciphers = overlay(ciphers, c.queue)
                c.takeProfile(cl); if (rev != null) c.revision = rev; c.syncedAt = clock()
            }
            // All fields describing the standby session are set together and then persisted.
            this.key = key; this.password = password; offline = true; viaCopy = ep.backupName
            // standbyRefreshAt = now delays the first refreshFromStandby() by a full
            // STANDBY_REFRESH_MS, since the data was just fetched.
            activeStandby = ep; viaCopyAt = status?.fetchedAt ?: 0; standbyClient = cl; standbyRefreshAt = clock(); copyCertificateWrong = false; persist()
            return CopyTry.Opened(ep)
        } catch (e: CertificateMismatch) {
            // The mismatch is flagged for the UI, but this standby is only skipped.
            copyCertificateWrong = true; return CopyTry.Skip
        } catch (_: IOException) { return CopyTry.Skip }
        catch (_: ServerRefused) { return CopyTry.Skip }
    }

    /** By revision when both are known, else by the newest cipher revision date. */
    private fun standbyIsNewer(c: DeviceCopy, ciphers: List<JsonObject>, rev: Long?): Boolean =
        if (rev != null && c.revision > 0) rev > c.revision
        else newest(ciphers) > newest(c.ciphers)

    /** Refresh the copy from the standby that opened it, at most every STANDBY_REFRESH_MS.
     *  Returns true when the copy changed. */
    fun refreshFromStandby(): Boolean {
        // Without an active standby, a password and a copy there is nothing to refresh.
        val ep = activeStandby ?: return false
        val pw = password ?: return false
        val c = copy ?: return false
        // Throttle: with STANDBY_REFRESH_MS at 60 000, a call 59 s after the last refresh returns
        // false without any network traffic.
        if (clock() - standbyRefreshAt < STANDBY_REFRESH_MS) return false
        // Stamped before trying, so a failed attempt also waits a full interval.
        standbyRefreshAt = clock()
        val before = c.revision
        // revision first: unchanged -> quit without the cipher list
        try {
            // A missing session is handled like a failed call: the catch below signs in again.
            val cl = standbyClient ?: throw IOException("no session")
            val rev = cl.revisionDate()
            // Only a strictly newer revision triggers the full cipher download. An equal or null
            // revision returns false.
            if (rev != null && rev > c.revision) {
                c.ciphers = overlay(cl.sync(), c.queue)
                c.takeProfile(cl); c.revision = rev; c.syncedAt = clock(); persist()
                return true
            }
            return false
        } catch (_: Exception) {}
        // Any failure on the existing session falls through to a fresh sign-in on the same
        // standby, without a two-step code. The result is true only when that changed the copy's
        // revision.
        return when (openOnCopy(ep, pw, null, null)) {
            is CopyTry.Opened -> (copy?.revision ?: 0) != before
            else -> false
        }
    }

    /** Ask every standby to refresh; with waitMs, wait until all have caught up with the current revision. */
    fun refreshStandbys(waitMs: Long = 0L): Boolean {
        val eps = config.standbys
        // With no standbys there is nothing to wait for, so it counts as caught up.
        if (eps.isEmpty()) return true
        val pool = java.util.concurrent.Executors.newFixedThreadPool(eps.size) {
            Thread(it, "elberia-nudge").apply { isDaemon = true }
        }
        try {
            // The refresh requests run in parallel. Failures and timeouts are ignored, since this
            // is only a nudge.
            eps.map { ep -> pool.submit { VaultCopyClient(copyHttp(ep)).refresh(ep) } }
                .forEach { try { it.get(PROBE_LIMIT_MS, java.util.concurrent.TimeUnit.MILLISECONDS) } catch (_: Exception) {} }
            // With no wait requested, the nudge alone is the result.
            if (waitMs <= 0) return true
            // The target is the main server's revision, or the device copy's when the main server
            // can't be asked. With neither there is nothing to compare against, so the call
            // succeeds.
            val want = mainRevision() ?: (copy?.revision ?: return true)
            val end = clock() + waitMs
            while (true) {
                val caught = eps.all { ep ->
                    val s = (VaultCopyClient(copyHttp(ep)).status(ep) as? CopyStatusResult.Ok)?.status
                    // A standby within CopyCheck.SAME_MS of the target counts as caught up. A
                    // failed or non-Ok status counts as not caught up.
                    s != null && s.revision >= want - CopyCheck.SAME_MS
                }
                if (caught) return true
                if (clock() >= end) return false
                // Polls every 2 s. If status replies were instant, waitMs 5000 would check at 0,
                // 2, 4 and 6 s and then return false.
                sleeper(2000)
            }
        } finally { pool.shutdownNow() }
    }

    // Latest revisionDate among the ciphers, leaving out queued local- items since their date is
    // blank. Dates are compared as strings, and an empty list gives "", which is lower than any
    // date.
    private fun newest(ciphers: List<JsonObject>) =
        ciphers.filterNot { it.str("id").startsWith("local-") }
            .maxOfOrNull { it.str("revisionDate") } ?: ""

    /** Lays the queued creates and updates over the given cipher list. */
    private fun overlay(ciphers: List<JsonObject>, queue: List<Op>): List<JsonObject> {
        // Replays the queue in order. A create replaces any entry with the same local id and gets
        // a blank revisionDate. An update keeps the listed entry's revisionDate, so conflict
        // checks still compare against the server's version. Deletes are left in the list, because
        // allItems() hides them.
        var out = ciphers
        for (op in queue) when (op.op) {
            "create" -> out = out.filterNot { it.str("id") == op.id } + JsonObject(op.cipher!! + ("id" to JsonPrimitive(op.id)) + ("revisionDate" to JsonPrimitive("")))
            "update" -> out = out.map { item ->
                if (item.str("id") == op.id) JsonObject(op.cipher!! + ("id" to JsonPrimitive(op.id)) + ("revisionDate" to JsonPrimitive(item.str("revisionDate")))) else item
            }
        }
        return out
    }

    private fun openOffline(password: String, reason: String): Open {
        // No copy and no main server means nothing can be opened.
        val c = copy ?: return Open.Unreachable
        return try {
            val master = BwCrypto.masterKey(password, config.email, c.kdf)
            // Unlocks with the copy's stored kdf and wrapped key. The password that works here is
            // the one that last signed in online or was set by changePassword.
            key = BwCrypto.unwrapUserKey(c.wrappedKey, master); this.password = password
            offline = true; viaCopyAt = c.syncedAt; Open.Offline(reason, null, c.syncedAt)
        } catch (e: BadKeyException) { Open.WrongPassword }
        catch (e: UnsupportedKdf) { Open.Refused(e.why) }
    }

    // --- reading ---

    fun items(): List<VaultItem> = allItems().filterNot { isStandbyItem(it) }

    class Wipe(val items: List<String>, val folders: List<String>)

    // Either the lv-ref reference or the note name identifies the item. Machine-pin notes are
    // hidden from items() too.
    private fun isStandbyItem(i: VaultItem) =
        i.ref == "standby-list" || (i.kind == Kind.NOTE && i.name == "ElbeRia standby list") || isMachineItem(i)
    private fun isMachineItem(i: VaultItem) =
        i.ref == "machine-pins" || (i.kind == Kind.NOTE && i.name == "ElbeRia machines")

    private fun allItems(): List<VaultItem> {
        val k = key ?: return emptyList(); val c = copy ?: return emptyList()
        /**
         * Ids queued for deletion disappear from the list at once, before the server has been
         * told.
         */
        val deleted = c.queue.filter { it.op == "delete" }.map { it.id }.toSet()
        val orgs = orgKeys(k, c)
        var bad = 0
        val out = c.ciphers.mapNotNull {
            try { CipherJson.fromJson(it, k, orgs) } catch (_: Exception) {   // a cipher we can't read keeps the rest of the vault readable
                // Failures on items queued for deletion are not counted as unreadable.
                if (it.str("id") !in deleted) bad++
                null
            }
        }.filterNot { it.id in deleted }
        unreadable = bad
        return out
    }
    fun getUnreadable(): Int = unreadable

    private fun orgKeys(k: UserKey, c: DeviceCopy): Map<String, UserKey> {
        if (c.orgKeys.isEmpty() || c.privateKey.isEmpty()) return emptyMap()
        // The cached map is reused only if the key is the same instance (===) and the encrypted
        // inputs are equal.
        orgCache?.let { if (it.first === k && it.second.first == c.orgKeys && it.second.second == c.privateKey) return it.third }
        // If the private key can't be decrypted, no shared item is readable. Org keys that fail
        // one by one are just left out of the map.
        val priv = try { BwCrypto.decrypt(c.privateKey, k) } catch (_: Exception) { return emptyMap() }
        val m = c.orgKeys.mapNotNull { (id, e) -> runCatching { id to UserKey(BwCrypto.rsaDecrypt(e, priv)) }.getOrNull() }.toMap()
        orgCache = Triple(k, c.orgKeys to c.privateKey, m); return m
    }

    // Null when there is no such note or its notes don't parse.
    fun standbyList(): StandbyList? = allItems().firstOrNull { isStandbyItem(it) }?.let { StandbyList.parse(it.notes) }
    fun writeStandbyList(list: List<CopyEndpoint>): Boolean {
        // Only the account on the DEFAULT_EMAIL address, compared case-insensitively, writes the
        // list, and only while online on the main server.
        if (key == null || offline || viaCopy != null || !config.email.equals("vault@elberia.invalid", true)) return false
        val have = allItems().firstOrNull { isStandbyItem(it) }; val same = have?.let { StandbyList.parse(it.notes)?.list } == list
        // An unchanged list, or an empty list with no note yet, writes nothing and returns false.
        if (same || (have == null && list.isEmpty())) return false
        val doc = StandbyList(1, clock(), list).toJson()
        // A new note has an empty id, so save() creates it. The lv-ref marker lets isStandbyItem
        // find it again.
        val item = (have ?: VaultItem(id = "", kind = Kind.NOTE, name = "ElbeRia standby list")).withSys("lv-ref" to "standby-list").copy(notes = doc)
        return save(item) is Saved.Done
    }

    fun machinePins(): List<PinnedMachine> = allItems().firstOrNull { isMachineItem(it) }?.let { MachinePins.parse(it.notes) } ?: emptyList()
    fun writeMachinePins(list: List<PinnedMachine>): Boolean {
        if (key == null) return false
        val have = allItems().firstOrNull { isMachineItem(it) }
        val current = have?.let { MachinePins.parse(it.notes) } ?: emptyList()
        // An equal list counts as success without a write, unlike writeStandbyList.
        if (MachinePins.same(current, list)) return true
        val item = (have ?: VaultItem(id = "", kind = Kind.NOTE, name = "ElbeRia machines")).withSys("lv-ref" to "machine-pins").copy(notes = MachinePins.toJson(list))
        val r = save(item)
        // A queued write also counts as success.
        return r is Saved.Done || r is Saved.Waiting
    }

    fun folders(): Map<String, String> {
        val k = key ?: return emptyMap(); val c = copy ?: return emptyMap()
        return c.folders.mapNotNull {
            // Entries whose name won't decrypt, or whose id or name is blank, are dropped.
            val id = it.str("id"); val n = runCatching { BwCrypto.decryptText(it.str("name"), k) }.getOrNull()
            if (id.isNotEmpty() && !n.isNullOrBlank()) id to n else null
        }.toMap()
    }

    // Finds a folder by trimmed, case-insensitive name. With create set, it makes a missing folder
    // on the main server. Every failure returns null instead of throwing.
    fun folderId(name: String, create: Boolean = true): String? {
        val n = name.trim(); if (n.isEmpty()) return null
        folders().entries.firstOrNull { it.value.trim().equals(n, ignoreCase = true) }?.let { return it.key }
        if (!create) return null
        val k = key ?: return null; val c = copy ?: return null
        // A network failure marks the vault offline. A refusal leaves the state as it is.
        return try { val made = client.createFolder(BwCrypto.encrypt(n, k)); c.folders = c.folders + made; persist(); markOnline(); made.str("id").ifEmpty { null } }
               catch (_: IOException) { markOffline(); null }
               catch (_: ServerRefused) { null }
    }

    // The throwing counterpart of folderId. It fails fast with IOException while mainKnownDown(),
    // and with IllegalStateException when locked or without a copy.
    fun createFolder(name: String): String {
        val n = name.trim(); require(n.isNotEmpty())
        if (mainKnownDown()) throw IOException("offline")
        folders().entries.firstOrNull { it.value.trim().equals(n, ignoreCase = true) }?.let { return it.key }
        val k = key ?: error("vault is locked"); val c = copy ?: error("no copy")
        try { val made = client.createFolder(BwCrypto.encrypt(n, k)); c.folders = c.folders + made; persist(); markOnline(); return made.str("id") }
        catch (e: IOException) { markOffline(); throw e }
    }

    fun renameFolder(id: String, name: String) {
        val n = name.trim(); require(n.isNotEmpty())
        if (mainKnownDown()) throw IOException("offline")
        val k = key ?: error("vault is locked"); val c = copy ?: error("no copy")
        try { val made = client.renameFolder(id, BwCrypto.encrypt(n, k))
              // If the server's reply has no id, the copy keeps a locally built entry with the
              // newly encrypted name.
              c.folders = c.folders.filterNot { it.str("id") == id } +
                          (made.takeIf { it.str("id").isNotEmpty() } ?: JsonObject(mapOf("id" to JsonPrimitive(id), "name" to JsonPrimitive(BwCrypto.encrypt(n, k)))))
              persist(); markOnline() }
        catch (e: IOException) { markOffline(); throw e }
    }

    fun deleteFolder(id: String) {
        if (mainKnownDown()) throw IOException("offline")
        val c = copy ?: error("no copy"); key ?: error("vault is locked")
        // The copy is re-synced from the server first, and then the folder is dropped from the
        // local folder list.
        try { client.deleteFolder(id); refreshFromServer(); c.folders = c.folders.filterNot { it.str("id") == id }; persist(); markOnline() }
        catch (e: IOException) { markOffline(); throw e }
    }

    fun isWaiting(id: String): Boolean = copy?.queue?.any { it.id == id } ?: false

    // --- writing ---

    fun save(item: VaultItem): Saved {
        // Needs an unlocked vault and a copy; each missing one throws IllegalStateException.
        val k = key ?: error("vault is locked")
        val c = copy ?: error("no copy")
        val isNew = item.id.isEmpty()

        // a shared item is saved with its organization's key, and only where editing is allowed
        val ownerKey = if (!isNew && item.orgId.isNotEmpty()) {
            // A shared item needs its org key and the edit right. If either is missing, ReadOnly
            // is returned and the copy is left alone.
            orgKeys(k, c)[item.orgId]?.takeIf { canEdit(item.id) }
                ?: return Saved.ReadOnly(item.name)
        } else k
        // New items are always personal and outside any folder.
        val item = if (isNew) item.copy(orgId = "", folderId = "") else item
        val existing = c.ciphers.firstOrNull { it.str("id") == item.id }
        // An existing server item is merged into its stored JSON and stamped with the current
        // time. New and local- items are built fresh with the user key.
        val json = if (!isNew && existing != null && !item.isLocal) {
            CipherJson.merge(item, ownerKey, existing, java.time.Instant.ofEpochMilli(clock()).toString())
        } else {
            CipherJson.toJson(item, k)
        }

        if (isNew) {
            // A new item while the main server failed within KNOWN_DOWN_MS is queued under a
            // local- id without trying the server.
            if (mainKnownDown()) return Saved.Waiting(queueCreate(item, json))
            return try {
                val made = client.create(json)
                c.ciphers = c.ciphers + made
                persist(); markOnline()
                // The created item is read back with the current org keys.
                Saved.Done(CipherJson.fromJson(made, k, orgKeys(k, c))!!)
            } catch (e: IOException) { markOffline(); Saved.Waiting(queueCreate(item, json)) }
        }

        // The revision the edit is based on. The queued update and the server check both compare
        // against it.
        val base = existing?.str("revisionDate") ?: ""

        // An unsent local- item stays a queued create. Its old queue and list entries are dropped,
        // and queueCreate keeps its id.
        if (item.isLocal) {
            c.queue.removeAll { it.id == item.id }
            c.ciphers = c.ciphers.filterNot { it.str("id") == item.id }
            return Saved.Waiting(queueCreate(item, json))
        }

        // Known down: the edit replaces any earlier queued op for the same id.
        if (mainKnownDown()) {
            c.queue.removeAll { it.id == item.id }
            c.queue.add(Op("update", item.id, base, json, item.name))
            persist()
            return Saved.Waiting(item)
        }

        return try {
            val now = client.get(item.id)
            // Example: the copy has revisionDate R1 and the server now has R2. The refusal below
            // leads to a refresh and ServerWon instead of an overwrite.
            if (now == null || now.str("revisionDate") != base)
                throw ServerRefused(400, "out of date")   // changed on the server since this copy was taken

            val made = client.update(item.id, json, base)
            c.ciphers = c.ciphers.filterNot { it.str("id") == item.id } + made
            persist(); markOnline()
            Saved.Done(CipherJson.fromJson(made, k, orgKeys(k, c))!!)
        } catch (e: IOException) {
            markOffline()
            // A network failure queues the edit the same way as the known-down path.
            c.queue.removeAll { it.id == item.id }
            c.queue.add(Op("update", item.id, base, json, item.name))
            persist()
            Saved.Waiting(item)
        } catch (e: ServerRefused) {
            // Only 400 is treated as a conflict. Other refusals reach the caller with nothing
            // queued.
            if (e.code != 400) throw e
            // Takes the server's version. An IOException here propagates out of save.
            refreshFromServer()
            // a shared item's change is kept as a new personal item
            val kept = if (item.orgId.isNotEmpty()) keepMine(item) else null
            c.replaced.add(if (kept != null) "${item.name} (your version is kept as $kept)"
                           else "${item.name} (your change was not kept)")
            persist()
            Saved.ServerWon(item.name, kept)
        }
    }

    /** A new personal item with our changes. null = not even that succeeded. */
    private fun keepMine(item: VaultItem): String? {
        // A recursive save as a new personal item, with folder, totp and revision cleared. Any
        // exception returns null.
        val name = "${item.name} (your version)"
        val saved = try {
            save(item.copy(id = "", orgId = "", name = name, folderId = "", totp = "", revision = ""))
        } catch (_: Exception) { return null }
        return if (saved is Saved.Done || saved is Saved.Waiting) name else null
    }

    private fun queueCreate(item: VaultItem, json: JsonObject): VaultItem {
        // Callers reach this only with a copy present.
        val c = copy!!
        // A local- id marks the item as unsent; an item that already has one keeps it.
        val local = if (item.isLocal) item else item.copy(id = "local-" + java.util.UUID.randomUUID())
        c.queue.add(Op("create", local.id, "", json, local.name))
        persist()
        // The visible entry gets a blank revisionDate, the same way overlay lays out queued
        // creates.
        c.ciphers = c.ciphers.filterNot { it.str("id") == local.id } + JsonObject(json + ("id" to JsonPrimitive(local.id)) + ("revisionDate" to JsonPrimitive("")))
        persist()
        return local
    }

    fun delete(id: String): Saved {
        val c = copy ?: error("no copy")

        c.ciphers.firstOrNull { it.str("id") == id }?.let { j ->
            val org = j.str("organizationId")
            // A shared item can be deleted only where runs() finds our role is 0 or 1.
            if (org.isNotEmpty() && !runs(org)) {
                val item = allItems().firstOrNull { it.id == id }
                return Saved.ReadOnly(item?.name ?: "")
            }
        }

        // A local- item never reached the server, so removing it from the queue and the list is
        // the whole delete.
        if (id.startsWith("local-")) {
            c.queue.removeAll { it.id == id }
            c.ciphers = c.ciphers.filterNot { it.str("id") == id }
            persist()
            return Saved.Done(VaultItem(id, Kind.NOTE, ""))
        }

        // The revision the delete is based on, checked again at replay.
        val base = c.ciphers.firstOrNull { it.str("id") == id }?.str("revisionDate") ?: ""
        if (mainKnownDown()) {
            // Any earlier queued op for this id is replaced by the delete.
            c.queue.removeAll { it.id == id }
            c.queue.add(Op("delete", id, base, null, id))
            persist()
            return Saved.Waiting(VaultItem(id, Kind.NOTE, ""))
        }
        return try {
            client.delete(id)
            c.ciphers = c.ciphers.filterNot { it.str("id") == id }
            persist(); markOnline()
            Saved.Done(VaultItem(id, Kind.NOTE, ""))
        } catch (e: IOException) {
            markOffline()
            c.queue.removeAll { it.id == id }
            c.queue.add(Op("delete", id, base, null, id))
            persist()
            Saved.Waiting(VaultItem(id, Kind.NOTE, ""))
        }
    }

    // personal items, server items only when asked; all folders only when asked
    fun wipePlan(serverItems: Boolean, folders: Boolean) = Wipe(
        items = items().filter { it.orgId.isEmpty() && (serverItems || !it.kind.isServerItem) }.map { it.id },
        folders = if (folders) folders().keys.toList() else emptyList())

    fun deleteEverything(plan: Wipe, progress: (done: Int, of: Int) -> Unit = { _, _ -> }) {
        copy ?: error("no copy"); key ?: error("vault is locked")
        if (offline) throw IOException("offline")   // a wipe is never queued
        var done = 0; val total = plan.items.size + plan.folders.size
        progress(0, total)
        try {
            var bulk = true
            // local- ids are skipped. The rest go in chunks of 50, so 120 ids are sent as 50, 50
            // and 20.
            plan.items.filterNot { it.startsWith("local-") }.chunked(50).forEach { chunk ->
                // once a bulk delete fails, go on one by one
                if (!bulk || !client.deleteMany(chunk)) {
                    bulk = false
                    for (id in chunk) client.delete(id)
                }
                done += chunk.size; progress(done, total)
            }
            // Folders are deleted one by one after all items.
            for (id in plan.folders) { client.deleteFolder(id); done++; progress(done, total) }
            markOnline()
        } catch (e: IOException) { markOffline(); throw e }
        finally {
            // even a half wipe must show on the screen
            try { refreshFromServer() } catch (_: IOException) { markOffline() } catch (_: ServerRefused) {}
        }
    }

    // --- reconciliation ---

    @Throws(IOException::class)
    fun sync(): SyncReport {
        key ?: error("vault is locked")
        // markOnline also ends any standby session.
        try { val report = replayAndRefresh(); markOnline(); return report }
        catch (e: IOException) { markOffline(); throw e }
    }

    /** Reconnect check: reopens online once the main server answers. While on a standby, the
     *  main server has to answer for 14 s first. Returns null while nothing changes. */
    fun retry(): Open? {
        val p = password ?: return null   // a locked vault always asks
        // A refusal still counts as the server answering.
        try { probeClient.prelogin(config.email) } catch (e: IOException) { upStreak = 0; return null } catch (_: ServerRefused) {}
        if (viaCopy != null) {
            val now = clock()
            // Example: the first answer at t = 0 returns null, a call at 10 s still returns null,
            // and the first call at 14 s or later reopens online.
            if (upStreak == 0) { upStreak = 1; upFirstAt = now; return null }
            if (now - upFirstAt < 14_000) return null
        }
        // Offline and Unreachable mean nothing changed, so null is returned. Anything else is
        // returned, WrongPassword included.
        return open(p).takeIf { it !is Open.Offline && it !is Open.Unreachable }
    }

    // Like keepMine, but it sends straight to the server. A refusal returns null; an IOException
    // ends the replay.
    private fun keepQueued(op: Op): String? {
        val cipher = op.cipher ?: return null
        if (cipher.str("organizationId").isEmpty()) return null   // only shared items get a personal copy
        val k = key ?: return null; val c = copy ?: return null
        val item = try { CipherJson.fromJson(JsonObject(cipher + ("id" to JsonPrimitive(op.id))), k, orgKeys(k, c)) } catch (_: Exception) { null } ?: return null
        val name = "${item.name} (your version)"
        return try { client.create(CipherJson.toJson(item.copy(id = "", orgId = "", name = name, folderId = "", revision = ""), k)); name } catch (_: ServerRefused) { null }
    }

    @Throws(IOException::class)
    fun pullIfChanged(): Boolean {
        // Standby and offline sessions never pull.
        if (key == null || offline || viaCopy != null) return false
        val c = copy ?: return false
        val rev = client.revisionDate() ?: return false
        // An equal revision means there is nothing to pull.
        if (rev == c.revision) return false
        sync(); return true
    }

    private fun refreshFromServer() {
        val c = copy!!
        // Replaces the cipher list with the server's and stamps syncedAt. revision keeps its old
        // value if its call fails.
        c.ciphers = client.sync(); c.takeProfile(client); c.revision = try { client.revisionDate() } catch (_: Exception) { null } ?: c.revision; c.syncedAt = clock(); persist()
    }

    private fun replayAndRefresh(): SyncReport {
        val c = copy!!; var sent = 0; val won = mutableListOf<String>()
        if (c.queue.isNotEmpty()) {
            // The server list is fetched once, and each op is judged against that snapshot.
            val server = client.sync().associateBy { it.str("id") }
            val done = mutableListOf<Op>()
            // The finally removes only ops that finished, so a failure midway leaves the rest
            // queued for the next replay.
            try {
            // Iterates over a copy, since finished ops are removed only after the loop.
            for (op in c.queue.toList()) {
                val now = server[op.id]?.str("revisionDate")
                when (op.op) {
                    "create" -> { client.create(JsonObject(op.cipher!! - "id")); sent++; done.add(op) }
                    "delete" -> when {
                        // An item already gone from the server needs no delete.
                        now == null -> done.add(op)   // already gone
                        now == op.base -> { client.delete(op.id); sent++; done.add(op) }
                        else -> { won.add(op.name); c.replaced.add("${op.name} (it was not deleted)"); done.add(op) }
                    }
                    "update" -> when {
                        // The update is sent only when the server still holds the version it was
                        // based on.
                        now == op.base -> { client.update(op.id, op.cipher!!, op.base); sent++; done.add(op) }
                        else -> {   // the server's version won; a shared item's change is kept as a new personal item
                            won.add(op.name)
                            val kept = keepQueued(op)
                            c.replaced.add(if (kept != null) "${op.name} (your version is kept as $kept)"
                                           else "${op.name} (your change was not kept)")
                            done.add(op)
                        }
                    }
                }
            }
            } finally { c.queue.removeAll(done.toSet()); persist() }
        }
        // Full download after the replay, so the copy matches the server.
        c.ciphers = client.sync(); c.takeProfile(client); c.revision = try { client.revisionDate() } catch (_: Exception) { null } ?: c.revision; c.syncedAt = clock(); persist()
        return SyncReport(sent, won)
    }

    // --- account ---

    fun changePassword(old: String, new: String) {
        val c = copy ?: error("no copy"); val k = key ?: error("vault is locked")
        // The copy's current KDF is passed as both old and new, so only the password changes.
        client.changePassword(config.email, old, c.kdf, new, c.kdf, k)
        val master = BwCrypto.masterKey(new, config.email, c.kdf)
        // The copy is rewrapped and saved at once, so the new password unlocks offline even if the
        // re-login below fails.
        c.wrappedKey = BwCrypto.wrapUserKey(k, master); persist()
        this.password = new
        // log in again and keep the key as the server now wraps it
        val a = client.login(config.email, master, new)
        // Replaces the local wrap with the server's.
        c.wrappedKey = a.wrappedKey; persist()
        refreshStandbys()   // nudge only
    }

    /** SHA-256 over the readable items, to compare vault contents across devices. */
    fun checksum(): String {
        val text = items().sortedBy { it.id }.joinToString("\n") {
            listOf(it.id, it.kind.code, it.name, it.secret, it.username, it.uri, it.notes, it.account).joinToString("\u0001")
        }
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    // --- onboarding ---

    fun probe(): Probe = try {
        // Any answer other than kdf type 0 with ACCOUNT_ITERATIONS reads as NO_VAULT.
        val kdf = probeClient.prelogin(config.email)
        if (kdf.type == 0 && kdf.iterations == ACCOUNT_ITERATIONS) Probe.FOUND else Probe.NO_VAULT
    } catch (e: IOException) { Probe.UNREACHABLE } catch (e: ServerRefused) { Probe.UNREACHABLE }

    fun create(password: String, iterations: Int = ACCOUNT_ITERATIONS): Open =
        create(password, Kdf.pbkdf2(iterations))

    /** Prepares the sign-up here and lets carry deliver it; carry returns null on success,
     *  else why it failed. */
    fun createVia(password: String, iterations: Int = ACCOUNT_ITERATIONS,
                  carry: (preparedHash: String) -> String?): Open = try {
            // Any exception from preparing or carrying is turned into its message. If carry
            // returns null, the new vault is opened with the same password.
            val hash = client.prepareSignup(config.email, password, Kdf.pbkdf2(iterations))
            carry(hash)
        } catch (e: Exception) { e.message ?: "It couldn't be carried in." }.let {
            if (it == null) open(password) else Open.Refused(it)
        }

    fun create(password: String, kdf: Kdf): Open {
        try { client.register(config.email, password, kdf) }
        catch (e: IOException) { return Open.Unreachable }
        catch (e: ServerRefused) {
            // these refusals mean the address was not invited
            return when (e.code) {
                // Any of these four codes is reported as NotInvited. Other codes pass on the
                // server's text.
                400, 403, 404, 422 -> Open.NotInvited
                else -> Open.Refused(e.message ?: "")
            }
        }
        // Registration succeeded, so the new vault is opened normally.
        return open(password)
    }

    // --- for the rest of the core module ---

    /** The same server and device for another account, with its copy kept in memory only and no standbys. */
    fun otherAccount(email: String) = ServerVault(config.copy(email = email, standbys = emptyList()), http, MemoryCopyStore(), deviceId = deviceId, clock = clock, copyHttp = copyHttp, deviceType = deviceType)

    internal val bw: BwClient get() = client
    internal fun userKeyOrNull(): UserKey? = key
    internal fun copyOrNull(): DeviceCopy? = copy

    internal fun orgKeyMap(): Map<String, UserKey> {
        val k = key ?: return emptyMap(); val c = copy ?: return emptyMap()
        return orgKeys(k, c)
    }

    /** The server's login hash of the open password; null while locked or without a copy. */
    internal fun loginHash(): String? {
        // Both are derived from the copy's kdf, so this needs an earlier unlock.
        val p = password ?: return null
        val c = copy ?: return null
        return BwCrypto.loginHash(BwCrypto.masterKey(p, config.email, c.kdf), p)
    }

    @Throws(IOException::class)
    internal fun refreshAfterSharing() {
        // A network failure marks offline and is rethrown.
        try { refreshFromServer(); markOnline() }
        catch (e: IOException) { markOffline(); throw e }
    }

    // Marks offline so later writes queue while mainKnownDown() holds.
    internal fun sharingFailed() {   // sharing lost the connection
        markOffline()
    }

    // Sharing needs an unlocked vault online on the main server.
    internal val canShare: Boolean get() = key != null && !offline && viaCopy == null

    // Accepts both camel-case and capitalised keys, as str() does, and ignores entries that aren't
    // strings.
    fun foldersOfItem(id: String): List<String> =
        copy?.ciphers?.firstOrNull { it.str("id") == id }
            ?.let { j -> ((j["collectionIds"] ?: j["CollectionIds"]) as? JsonArray ?: emptyList()).mapNotNull { (it as? JsonPrimitive)?.contentOrNull } } ?: emptyList()
    // Items without collection ids are left out of the map.
    fun sharedFoldersOfItems(): Map<String, List<String>> =
        (copy?.ciphers ?: emptyList()).mapNotNull { j ->
            val ids = ((j["collectionIds"] ?: j["CollectionIds"]) as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
            if (ids.isEmpty()) null else j.str("id") to ids
        }.toMap()

    /** Whether the item has attachments or passkeys. */
    fun hasFilesOrPasskeys(id: String): Boolean {
        val j = copy?.ciphers?.firstOrNull { it.str("id") == id } ?: return false
        val attachments = (j["attachments"] ?: j["Attachments"]) as? JsonArray ?: emptyList()
        if (attachments.isNotEmpty()) return true
        val login = (j["login"] ?: j["Login"]) as? JsonObject
        val passkeys = (login?.get("fido2Credentials") ?: login?.get("Fido2Credentials")) as? JsonArray ?: emptyList()
        return passkeys.isNotEmpty()
    }

    // Unknown items and personal items are editable. A shared item without an edit flag also
    // counts as editable.
    fun canEdit(id: String): Boolean {
        val j = copy?.ciphers?.firstOrNull { it.str("id") == id } ?: return true
        if (j.str("organizationId").isEmpty()) return true   // ours, always
        return (j["edit"] ?: j["Edit"])?.jsonPrimitive?.booleanOrNull ?: true
    }

    /** Whether our role in the organization is type 0 or 1; an unknown type counts as 2. */
    fun runs(orgId: String): Boolean =
        copy?.orgInfo?.firstOrNull { it.str("id") == orgId }
            ?.let { o -> setOf(0, 1).contains(o["type"]?.jsonPrimitive?.intOrNull ?: 2) } ?: false

    /** Forget the local copy, not the account. */
    fun forgetCopy() { store.delete(config.id); copy = null; key = null; password = null }

    /** Reads a string field, also under its capitalised name; "" when missing. */
    private fun JsonObject.str(n: String): String =
        (this[n] ?: this[n.replaceFirstChar { it.uppercase() }])?.jsonPrimitive?.contentOrNull ?: ""

    companion object {
        /**
         * Per-future wait on standby status and refresh calls.
         */
        const val PROBE_LIMIT_MS = 6_000L
        const val SWAP_WAIT_MS = 3_000L
        /**
         * Shortest gap between two refreshFromStandby() rounds.
         */
        const val STANDBY_REFRESH_MS = 60_000L
        const val HYSTERESIS_MS = 15_000L
        const val KNOWN_DOWN_MS = 15_000L   // a main server that failed this recently is treated as down
    }

}
