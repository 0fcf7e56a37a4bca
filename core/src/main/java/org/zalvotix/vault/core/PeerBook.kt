/*
 * Keeps this device's random id and a list of sync peers, and persists them as JSON sealed with a
 * passphrase. Every accessor and save first waits on the gate, so callers block until load
 * releases it. load always releases the gate, even when reading throws.
 */
package org.zalvotix.vault.core

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Our trusted devices, sealed at rest. */
class PeerBook(private val file: File?, private val iterations: Int = DEFAULT_ITERATIONS) {
    private val gate = LoadGate()
    fun beginLoad() = gate.begin()
    // Random id in URL-safe base64
    private var _id: String = BwCrypto.b64(BwCrypto.random(9)).replace('+', '-').replace('/', '_')
    var id: String
        get() { gate.await(); return _id }
        private set(v) { _id = v }
    private val list = ArrayList<SyncPeer>()

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    val peers: List<SyncPeer> get() { gate.await(); return list.toList() }
    fun peer(id: String): SyncPeer? { gate.await(); return list.firstOrNull { it.id == id } }
    /**
     * A peer with an existing id is replaced and moved to the end.
     */
    fun add(p: SyncPeer) { gate.await(); list.removeAll { it.id == p.id }; list.add(p) }
    fun remove(id: String) { gate.await(); list.removeAll { it.id == id } }

    fun save(main: String) {
        gate.await()
        val j = buildJsonObject {
            put("id", _id)
            put("peers", JsonArray(list.map { p -> buildJsonObject {
                put("id", p.id); put("name", p.name); put("secret", p.secret)
                // A null address is left out; read maps a missing key back to null.
                p.address?.let { put("address", it) }; put("port", p.port)
            } }))
        }.toString()
        // With no file, nothing is written.
        file?.let { PrivateFiles.atomic(it, Sealed.seal(TAG, j.toByteArray(Charsets.UTF_8), main, iterations)) }
    }

    fun load(main: String): Boolean {
        try {
            return read(main)
        } finally { gate.done() }
    }

    /** False only when the sealed file could not be opened with [main]. */
    private fun read(main: String): Boolean {
        // A missing file counts as success, keeping the fresh id and an empty list.
        val f = file ?: return true; if (!f.isFile) return true
        // A wrong passphrase returns false and leaves the id and list untouched.
        val plain = Sealed.open(TAG, f.readText(), main, iterations).plain ?: return false
        val o = Json.parseToJsonElement(String(plain, Charsets.UTF_8)).jsonObject
        // A missing key throws here and escapes load after the gate is released.
        _id = o["id"]!!.jsonPrimitive.content; list.clear()
        for (e in o["peers"]!!.jsonArray) { val x = e.jsonObject; list.add(SyncPeer(x["id"]!!.jsonPrimitive.content,
            x["name"]!!.jsonPrimitive.content, x["secret"]!!.jsonPrimitive.content, x["address"]?.jsonPrimitive?.contentOrNull,
            x["port"]!!.jsonPrimitive.int)) }
        return true
    }
    companion object { const val TAG = "LVPEERS1" }
}
