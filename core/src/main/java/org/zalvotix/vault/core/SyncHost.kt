package org.zalvotix.vault.core

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * This device's side of Keyring sync, answering what [TcpSyncServer] hands it:
 *  - `join` lodges a [JoinRequest] that the user allows ([approve]) or refuses ([deny]); both
 *    devices show the same pairing code ([SyncProof.code]).
 *  - `poll` tells the asking device the outcome; once allowed it gets the sealed Keyring and the
 *    pair's secret, and it is kept as a peer.
 *  - `sync` takes a peer's sealed Keyring with its proof, merges it in and answers with ours.
 */
class SyncHost(
    private val keyring: () -> Keyring?,
    private val peers: PeerBook,
    private val deviceName: String,
    private val main: () -> String?,
    private val clock: () -> Long = System::currentTimeMillis,
    /** Told after a peer's Keyring was merged in and changed this one. */
    private val onMerged: () -> Unit = {},
) {
    private class Ticket(val request: JoinRequest) {
        var sealed: String? = null
        var secret: String? = null
        var denied = false
    }

    private val tickets = LinkedHashMap<String, Ticket>()

    @Synchronized
    fun handle(req: JsonObject, from: String?): JsonObject = when (req.s("op")) {
        "join" -> join(req, from)
        "poll" -> poll(req)
        "sync" -> sync(req)
        else -> no("unknown")
    }

    /** The requests still waiting for an answer, oldest first. */
    @Synchronized
    fun waiting(): List<JoinRequest> {
        tickets.values.removeAll { clock() - it.request.madeAt > TICKET_MS }
        return tickets.values.filter { it.secret == null && !it.denied }.map { it.request }
    }

    /** Lets the device of [ticket] in: it becomes a peer and may fetch the Keyring. False if that can't be done now. */
    @Synchronized
    fun approve(ticket: String): Boolean {
        val t = tickets[ticket]?.takeIf { !it.denied } ?: return false
        val k = keyring() ?: return false
        val secret = BwCrypto.b64(BwCrypto.random(32))
        val r = t.request
        peers.add(SyncPeer(r.deviceId, r.name, secret, r.address, r.port))
        main()?.let { peers.save(it) }
        t.sealed = k.sealedNow(); t.secret = secret
        return true
    }

    @Synchronized
    fun deny(ticket: String) { tickets[ticket]?.denied = true }

    private fun join(req: JsonObject, from: String?): JsonObject {
        val dev = req.s("dev")?.takeIf { it.isNotBlank() && it.length <= 64 } ?: return no("bad")
        val nonce = req.s("nonce")?.takeIf { it.isNotBlank() && it.length <= 100 } ?: return no("bad")
        val name = req.s("name").orEmpty().filter { it.code >= 32 }.take(64).ifBlank { "A device" }
        val mine = BwCrypto.b64(BwCrypto.random(16))
        val ticket = BwCrypto.b64(BwCrypto.random(18)).replace('+', '-').replace('/', '_')
        val address = req.s("address")?.takeIf { it.isNotBlank() } ?: from
        val port = req["port"]?.jsonPrimitive?.intOrNull?.takeIf { it in 1..65535 } ?: 47190
        tickets[ticket] = Ticket(JoinRequest(ticket, dev, name, SyncProof.code(nonce, mine), address, port, clock()))
        return buildJsonObject {
            put("ok", true); put("ticket", ticket); put("nonce", mine); put("host", peers.id); put("hostName", deviceName)
        }
    }

    private fun poll(req: JsonObject): JsonObject {
        val id = req.s("ticket") ?: return no("bad")
        val t = tickets[id] ?: return buildJsonObject { put("state", "denied") }
        return when {
            t.denied -> { tickets.remove(id); buildJsonObject { put("state", "denied") } }
            t.secret != null -> {
                tickets.remove(id)
                buildJsonObject {
                    put("state", "approved"); put("sealed", t.sealed); put("secret", t.secret)
                    put("host", peers.id); put("hostName", deviceName)
                }
            }
            else -> buildJsonObject { put("state", "waiting") }
        }
    }

    private fun sync(req: JsonObject): JsonObject {
        val peer = req.s("dev")?.let { peers.peer(it) } ?: return no("unknown")
        val ts = req["ts"]?.jsonPrimitive?.longOrNull ?: return no("bad")
        val sealed = req.s("sealed") ?: return no("bad")
        val proof = req.s("proof") ?: return no("bad")
        if (Math.abs(clock() - ts) > SKEW_MS ||
            !MessageDigest.isEqual(proof.toByteArray(), SyncProof.proof(peer.secret, peer.id, ts, sealed).toByteArray())
        ) return no("proof")
        val k = keyring() ?: return no("locked")
        val theirs = k.openForeign(sealed) as? ConnectorOpen.Ok ?: return no("main")
        val changed = k.mergeIn(theirs.data)
        if (changed) onMerged()
        val ours = k.sealedNow()
        val now = clock()
        return buildJsonObject {
            put("ok", true); put("changed", changed); put("ts", now); put("sealed", ours)
            put("proof", SyncProof.proof(peer.secret, peers.id, now, ours))
        }
    }

    private fun no(why: String) = buildJsonObject { put("ok", false); put("error", why) }

    companion object {
        /** How far a sync request's time may be from ours. */
        const val SKEW_MS = 5 * 60_000L
        /** How long a join request is kept. */
        const val TICKET_MS = 30 * 60_000L

        internal fun JsonObject.s(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
    }
}
