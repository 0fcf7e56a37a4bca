package org.zalvotix.vault.core

import java.io.IOException
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.zalvotix.vault.core.SyncHost.Companion.s

/** The asking side of Keyring sync, against another device's [SyncHost]. */
class SyncClient(
    private val peers: PeerBook,
    private val deviceName: String,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** A join request the other device has not answered yet; [code] is shown on both. */
    class Joining(val ticket: String, val code: String, val hostId: String, val hostName: String)

    sealed class Poll {
        class Approved(val sealed: String, val secret: String, val hostId: String, val hostName: String) : Poll()
        object Denied : Poll()
        object Waiting : Poll()
    }

    /** Asks to join; [address] and [port] are where the other device can reach this one. Null when refused. */
    @Throws(IOException::class)
    fun requestJoin(t: SyncTransport, address: String?, port: Int): Joining? {
        val nonce = BwCrypto.b64(BwCrypto.random(16))
        val r = t.call(buildJsonObject {
            put("op", "join"); put("dev", peers.id); put("name", deviceName); put("nonce", nonce); put("port", port)
            if (address != null) put("address", address)
        })
        if (r["ok"]?.jsonPrimitive?.booleanOrNull != true) return null
        val ticket = r.s("ticket") ?: return null
        val theirs = r.s("nonce") ?: return null
        return Joining(ticket, SyncProof.code(nonce, theirs), r.s("host").orEmpty(), r.s("hostName").orEmpty())
    }

    @Throws(IOException::class)
    fun poll(t: SyncTransport, j: Joining): Poll {
        val r = t.call(buildJsonObject { put("op", "poll"); put("ticket", j.ticket) })
        return when (r.s("state")) {
            "waiting" -> Poll.Waiting
            "approved" -> Poll.Approved(
                r.s("sealed") ?: throw IOException("no Keyring in the answer"),
                r.s("secret") ?: throw IOException("no secret in the answer"),
                r.s("host") ?: j.hostId, r.s("hostName") ?: j.hostName,
            )
            else -> Poll.Denied
        }
    }

    /** Sends our sealed Keyring to [peer], merges in the one it answers with. */
    @Throws(IOException::class)
    fun sync(t: SyncTransport, peer: SyncPeer, k: Keyring): SyncOutcome {
        val ours = k.sealedNow()
        val ts = clock()
        val r = t.call(buildJsonObject {
            put("op", "sync"); put("dev", peers.id); put("ts", ts); put("sealed", ours)
            put("proof", SyncProof.proof(peer.secret, peers.id, ts, ours))
        })
        if (r["ok"]?.jsonPrimitive?.booleanOrNull != true) return when (r.s("error")) {
            "main" -> SyncOutcome.NeedsMain
            "locked" -> SyncOutcome.Unreachable
            else -> SyncOutcome.Refused
        }
        val theirs = r.s("sealed") ?: return SyncOutcome.Refused
        val at = r["ts"]?.jsonPrimitive?.longOrNull ?: return SyncOutcome.Refused
        val proof = r.s("proof") ?: return SyncOutcome.Refused
        if (!MessageDigest.isEqual(proof.toByteArray(), SyncProof.proof(peer.secret, peer.id, at, theirs).toByteArray()))
            return SyncOutcome.Refused
        val open = k.openForeign(theirs) as? ConnectorOpen.Ok ?: return SyncOutcome.NeedsMain
        return if (k.mergeIn(open.data)) SyncOutcome.Merged else SyncOutcome.Same
    }
}

/** Syncs [k] with every peer in [book]; a peer with no transport, or one that can't be reached, is Unreachable. */
fun syncAll(book: PeerBook, client: SyncClient, k: Keyring, transport: (SyncPeer) -> SyncTransport?): Map<String, SyncOutcome> =
    book.peers.associate { p ->
        p.id to (transport(p)?.let { t ->
            try { client.sync(t, p, k) } catch (_: IOException) { SyncOutcome.Unreachable }
        } ?: SyncOutcome.Unreachable)
    }
