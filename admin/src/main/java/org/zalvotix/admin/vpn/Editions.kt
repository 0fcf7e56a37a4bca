package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * An app asking to be let in: [key] is its package (with its program, `pkg:/opt/...`, on a
 * computer), [fingerprint] the SHA-256 of its signing certificate or program.
 */
data class Candidate(val key: String, val fingerprint: String, val name: String, val detail: String = "")

/** An app the owner let in, and when. */
@Serializable
data class AllowedApp(val key: String, val name: String, val fingerprint: String, val added: Long = 0)

/** The allow-list file: a JSON array of [AllowedApp]. */
object AllowedAppsWire {
    private val list = ListSerializer(AllowedApp.serializer())

    /** An unreadable or missing text reads as an empty list. */
    fun parse(text: String?): List<AllowedApp> =
        text?.takeIf { it.isNotBlank() }?.let { runCatching { wire.decodeFromString(list, it) }.getOrNull() } ?: emptyList()

    fun write(apps: List<AllowedApp>): String = wire.encodeToString(list, apps) + "\n"
}

/** What the phone's package manager says about a calling app. */
interface CallerFacts {
    fun packagesForUid(uid: Int): List<String>

    /** SHA-256 fingerprints (hex) of the package's signing certificates; empty when unknown. */
    fun certsOf(pkg: String): List<String>
}

/** Which apps may use the vault besides its own. */
object EditionAccess {
    sealed class Verdict {
        object Stock : Verdict()
        class Allowed(val app: AllowedApp) : Verdict()
        object Refused : Verdict()
        /** Not on the list: the owner may be asked about [who] when the app [ask]s for it. */
        class Unknown(val who: Candidate, val ask: Boolean) : Verdict()
    }

    /**
     * A phone-side caller: the stock app by its package and certificate; a listed app only while
     * it is signed with the certificate it was allowed with; any other package that is the
     * uid's only one and has a certificate is unknown. The rest is refused.
     */
    fun phone(
        callingPackage: String?,
        uid: Int,
        facts: CallerFacts,
        allowed: List<AllowedApp>,
        info: EditionWire?,
        stockPkg: String,
        stockCert: String,
        labelOf: (String) -> String? = { null },
    ): Verdict {
        val pkg = callingPackage?.takeIf { it.isNotBlank() } ?: return Verdict.Refused
        if (facts.packagesForUid(uid).singleOrNull() != pkg) return Verdict.Refused
        val certs = facts.certsOf(pkg).map { it.lowercase() }
        if (certs.isEmpty()) return Verdict.Refused
        if (pkg == stockPkg) return if (stockCert.lowercase() in certs) Verdict.Stock else Verdict.Refused
        allowed.firstOrNull { it.key == pkg }?.let {
            return if (it.fingerprint.lowercase() in certs) Verdict.Allowed(it) else Verdict.Refused
        }
        val name = info?.name?.trim()?.takeIf { it.isNotBlank() }?.take(60) ?: labelOf(pkg) ?: pkg
        return Verdict.Unknown(Candidate(pkg, certs.first(), name, pkg), info?.ask == true)
    }

    /** The list with [c] in it, replacing an earlier entry of the same key. */
    fun allow(list: List<AllowedApp>, c: Candidate, now: Long): List<AllowedApp> =
        list.filter { it.key != c.key } + AllowedApp(c.key, c.name, c.fingerprint, now)

    fun remove(list: List<AllowedApp>, key: String): List<AllowedApp> = list.filter { it.key != key }

    /** The first 16 hex digits in groups of four, e.g. "3F2A 9C01 77B4 E0D2". */
    fun shortFingerprint(fp: String): String =
        fp.filter { it.isLetterOrDigit() }.uppercase().take(16).chunked(4).joinToString(" ")
}

/**
 * The owner's open allow questions, each under a one-use token. One question a key at a time,
 * open for [WAIT_MS]; after a no, that key isn't asked again for [DECLINE_MS].
 */
class PendingAllows(private val nowMs: () -> Long, private val newNonce: () -> String) {
    private class Open(val who: Candidate, val at: Long)

    private val open = HashMap<String, Open>()
    private val declined = HashMap<String, Long>()

    private fun sweep(now: Long) {
        open.values.removeAll { now - it.at >= WAIT_MS }
        declined.values.removeAll { now - it >= DECLINE_MS }
    }

    /** A new token for [who], or null while a question for its key is open or was just declined. */
    @Synchronized fun open(who: Candidate): String? {
        val now = nowMs()
        sweep(now)
        if (open.values.any { it.who.key == who.key } || who.key in declined) return null
        return newNonce().also { open[it] = Open(who, now) }
    }

    @Synchronized fun waitingFor(key: String): Boolean { sweep(nowMs()); return open.values.any { it.who.key == key } }

    @Synchronized fun declinedNow(key: String): Boolean { sweep(nowMs()); return key in declined }

    @Synchronized fun peek(token: String?): Candidate? { sweep(nowMs()); return token?.let { open[it] }?.who }

    /** The yes: the candidate, once; null for an unknown or expired token. */
    @Synchronized fun accept(token: String?): Candidate? { sweep(nowMs()); return token?.let { open.remove(it) }?.who }

    @Synchronized fun decline(token: String?) {
        val now = nowMs()
        sweep(now)
        token?.let { open.remove(it) }?.let { declined[it.who.key] = now }
    }

    companion object {
        const val WAIT_MS = 300_000L
        const val DECLINE_MS = 120_000L
    }
}
