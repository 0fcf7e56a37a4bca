// Stands in for the machine relay of a ZalvoTix server (/lp/app/v1/machine/…).
package org.elberia.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Stands in for the machine relay of a ZalvoTix server: `/lp/app/v1/machine/…` for paired
 * machines (redeem a code, then calls signed `LVM1` with the machine's Ed25519 key: index, read,
 * the answer to a read), and `/lp/app/v1/owner/machines…` for the owner's app on this machine
 * (list, make a code, mode, remove, the folder locked for each machine, its reads, the asks and
 * their answers). It only passes on what the owner locked for a machine; it holds no key that
 * opens it. State is kept in memory.
 */
class MachineRelay(port: Int = 0, host: String = "127.0.0.1", tls: Tls? = null) {
    val web = Web(port, host, tls)
    private class Machine(val id: String, var name: String, var mode: String, val signPub: ByteArray, val boxPub: ByteArray) {
        var lastSeen = 0L
        var ids: List<String> = emptyList()
        var index: String? = null
        var items: Map<String, String> = emptyMap()
        val log = ArrayList<JsonObject>()
    }
    private class Ask(val id: String, val machine: String, val item: String, val expires: Long) { var state = "waiting"; var locked: String? = null }
    private val machines = LinkedHashMap<String, Machine>()
    private val codes = HashMap<String, Triple<String, String, Long>>()
    private val asks = LinkedHashMap<String, Ask>()
    private val nonces = HashMap<String, Long>()
    private val rnd = SecureRandom()
    private val machinePath = "/lp/app/v1/machine"
    private val ownerPath = "/lp/app/v1/owner/machines"

    private fun hexId(n: Int) = hex(ByteArray(n).also(rnd::nextBytes))
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun refuse(status: Int, code: String, error: String) = fail(status, "code" to code, "error" to error)
    private fun Machine.note(item: String, how: String) { log.add(0, obj("item" to item, "how" to how, "at" to System.currentTimeMillis())); while (log.size > 100) log.removeAt(100) }
    private fun Machine.out() = obj("id" to id, "name" to name, "mode" to mode, "fingerprint" to fingerprint(signPub, boxPub),
        "signPub" to b64(signPub), "boxPub" to b64(boxPub), "lastSeen" to lastSeen, "items" to ids.size)

    init {
        fun route(method: String, path: String, f: (Call) -> Answer) = web.on(method, path) { c ->
            synchronized(this) { if (c.header("X-ZalvoTix-Request") != "1") refuse(400, "bad_request", "Not a ZalvoTix request.") else f(c) }
        }
        fun signed(method: String, path: String, f: (Call, Machine) -> Answer) = route(method, "$machinePath$path") { c ->
            when (val who = check(c)) { is Machine -> { who.lastSeen = System.currentTimeMillis(); f(c, who) }; else -> who as Answer }
        }
        fun owner(method: String, path: String, f: (Call) -> Answer) = web.on(method, "$ownerPath$path") { c ->
            synchronized(this) { if (!c.loopback) refuse(403, "local_only", "Only the owner's app on this machine.") else f(c) }
        }
        fun owned(method: String, path: String, f: (Call, Machine) -> Answer) = owner(method, "/([^/]+)$path") { c ->
            machines[c.groups[0]]?.let { f(c, it) } ?: refuse(404, "removed", "No such machine.")
        }
        route("POST", "$machinePath/redeem") { c ->
            val (name, mode, until) = codes.remove(c.json.s("code")) ?: return@route refuse(400, "bad_code", "That code isn't right, or it has run out.")
            val sign = runCatching { Base64.getDecoder().decode(c.json.s("signPub")) }.getOrNull()
            val box = runCatching { Base64.getDecoder().decode(c.json.s("boxPub")) }.getOrNull()
            if (until < System.currentTimeMillis()) return@route refuse(400, "expired", "That code has run out.")
            if (sign?.size != 32 || box?.size != 32) return@route refuse(400, "bad_request", "Those are not a machine's keys.")
            val mc = Machine("m_" + hexId(8), name, mode, sign, box).also { machines[it.id] = it }
            ok(obj("id" to mc.id, "name" to name, "mode" to mode, "fingerprint" to fingerprint(sign, box)))
        }
        signed("GET", "/index") { _, mc -> ok(obj("mode" to mc.mode, "index" to mc.index)) }
        signed("POST", "/read") { c, mc ->
            val item = c.json.s("item")
            if (item !in mc.ids) { mc.note(item, "not_in_folder"); return@signed refuse(403, "not_in_folder", "That is not in this machine's folder.") }
            mc.items[item]?.takeIf { mc.mode == "allow" }?.let { mc.note(item, "read"); return@signed ok(obj("locked" to it)) }
            val a = Ask("r_" + hexId(8), mc.id, item, System.currentTimeMillis() + 120_000).also { asks[it.id] = it }
            mc.note(item, "asked"); ok(obj("request" to a.id))
        }
        signed("GET", "/read/(r_[0-9a-f]{16})") { c, mc ->
            val a = asks[c.groups[0]]?.takeIf { it.machine == mc.id } ?: return@signed refuse(404, "not_found", "No such request.")
            if (a.state == "waiting" && a.expires < System.currentTimeMillis()) a.state = "expired"
            if (a.state != "waiting") asks.remove(a.id)
            if (a.state == "allowed") mc.note(a.item, "read")
            ok(obj("state" to a.state, "locked" to a.locked))
        }
        owner("GET", "") { _ -> ok(obj("machines" to machines.values.map { it.out() })) }
        owner("POST", "/code") { c ->
            val code = "LVM-" + (1..12).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("")
            codes[code] = Triple(c.json.s("name").ifBlank { "Machine" }, if (c.json.s("mode") == "allow") "allow" else "ask", System.currentTimeMillis() + 600_000)
            ok(obj("code" to code))
        }
        owner("GET", "/asks") { _ ->
            val now = System.currentTimeMillis()
            ok(obj("asks" to asks.values.filter { it.state == "waiting" && it.expires > now }
                .map { obj("id" to it.id, "machine" to it.machine, "item" to it.item, "expires" to it.expires) }))
        }
        owner("POST", "/asks/(r_[0-9a-f]{16})") { c ->
            val a = asks[c.groups[0]]?.takeIf { it.state == "waiting" } ?: return@owner refuse(404, "not_found", "That ask is closed.")
            val yes = c.json.s("allow") == "true" && c.json.s("locked").isNotEmpty()
            a.state = if (yes) "allowed" else "refused"; a.locked = c.json.s("locked").takeIf { yes }
            if (!yes) machines[a.machine]?.note(a.item, "refused")
            ok()
        }
        owned("GET", "") { _, mc -> ok(obj("machine" to mc.out())) }
        owned("PUT", "") { c, mc ->
            c.json.s("mode").takeIf { it == "ask" || it == "allow" }?.let { mc.mode = it; if (it == "ask") mc.items = emptyMap() }
            c.json.s("name").takeIf { it.isNotBlank() }?.let { mc.name = it }
            ok(obj("machine" to mc.out()))
        }
        owned("DELETE", "") { _, mc -> machines.remove(mc.id); asks.values.removeIf { it.machine == mc.id }; ok() }
        owned("PUT", "/folder") { c, mc ->
            mc.ids = c.json.arr("ids").map { (it as kotlinx.serialization.json.JsonPrimitive).content }
            mc.index = c.json.s("index").ifEmpty { null }
            mc.items = if (mc.mode == "allow") (c.json["items"] as? JsonObject)?.mapValues { (it.value as kotlinx.serialization.json.JsonPrimitive).content }.orEmpty() else emptyMap()
            ok()
        }
        owned("GET", "/log") { _, mc -> ok(obj("log" to mc.log)) }
    }

    /** The machine whose LVM1 signature the request carries, or the refusal. */
    private fun check(c: Call): Any {
        val h = c.header("Authorization")?.takeIf { it.startsWith("LVM1 ") } ?: return refuse(401, "unsigned", "The request is not signed.")
        val f = h.removePrefix("LVM1 ").split(',').associate { it.trim().substringBefore('=') to it.trim().substringAfter('=') }
        val mc = machines[f["id"]] ?: return refuse(401, "removed", "This machine was removed.")
        val t = f["t"]?.toLongOrNull() ?: return refuse(401, "unsigned", "The request is not signed.")
        val now = System.currentTimeMillis()
        if (Math.abs(now - t) > 300_000) return refuse(401, "clock", "This machine's clock is off by more than five minutes.")
        nonces.values.removeIf { now - it > 600_000 }
        val n = f["n"].orEmpty()
        if (n.isEmpty() || nonces.put("${mc.id}/$n", now) != null) return refuse(401, "replay", "That request was sent before.")
        val path = "/lp/" + c.path.substringAfter("/lp/")
        val bodyHash = hex(MessageDigest.getInstance("SHA-256").digest(c.body.toByteArray()))
        val text = listOf("LVM1", c.method.uppercase(), path, t.toString(), n, bodyHash).joinToString("\n").toByteArray()
        val sig = runCatching { Base64.getDecoder().decode(f["s"].orEmpty()) }.getOrNull() ?: ByteArray(0)
        val v = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(mc.signPub, 0)); update(text, 0, text.size) }
        return if (sig.size == 64 && v.verifySignature(sig)) mc else refuse(401, "bad_signature", "The signature doesn't match this machine.")
    }

    fun start() = apply { web.start() }

    companion object {
        /** SHA-256 of both keys, the first 16 bytes as 8 groups of 4 upper-case hex digits. */
        fun fingerprint(sign: ByteArray, box: ByteArray): String =
            hex(MessageDigest.getInstance("SHA-256").apply { update(sign); update(box) }.digest().copyOf(16)).uppercase().chunked(4).joinToString("-")

        /** `--port=8090 --host=127.0.0.1 [--tls]`: prints the address, and with --tls the pin for the pairing link. */
        @JvmStatic fun main(args: Array<String>) {
            val o = opts(args)
            val tls = if ("tls" in o) Tls(o["host"] ?: "127.0.0.1") else null
            val r = MachineRelay(o["port"]?.toInt() ?: 8090, o["host"] ?: "127.0.0.1", tls).start()
            println("machine relay at ${r.web.base}" + (tls?.let { " (certificate SHA-256 ${it.sha256})" } ?: ""))
            Thread.currentThread().join()
        }
    }
}
