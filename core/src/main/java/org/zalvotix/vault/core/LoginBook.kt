/*
 * Keeps a backup login, a device key, server logins, pinned hosts and two label/value maps as one
 * JSON object sealed with the main password. The constructor reads the sealed text from the file,
 * if there is one. load opens that text with Sealed and fills the private fields. save turns the
 * fields back into JSON, seals it and writes it atomically. Every accessor waits on a LoadGate, so
 * calling beginLoad before load runs on another thread makes readers block until that load ends.
 */
package org.zalvotix.vault.core

import java.io.File

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** An encrypted book of logins, sealed with the main password under
 *  tag LVLOGINS1. */
class LoginBook(
    /** backing file; null leaves the book in memory only, never saved. */
    private val file: java.io.File?,
    private val iterations: Int = DEFAULT_ITERATIONS,
) {
    companion object {
        const val TAG = "LVLOGINS1"
    }

    /**
     * Reads and writes here wait while a load is pending; if beginLoad was never called they go
     * ahead at once.
     */
    var backup: BackupLogin?
        get() { gate.await(); return _backup }
        set(v) { gate.await(); _backup = v }

    var deviceKey: DeviceKey?
        get() { gate.await(); return _deviceKey }
        set(v) { gate.await(); _deviceKey = v }
    /**
     * Returns the live map, not a copy, so changes reach the file only through a later save.
     */
    val servers: LinkedHashMap<String, BackupLogin>
        get() { gate.await(); return _servers }

    val forNewServer: LinkedHashMap<String, Pair<String, String>>
        get() { gate.await(); return _forNewServer }

    val noVaultKeys: LinkedHashMap<String, Pair<String, String>>
        get() { gate.await(); return _noVaultKeys }

    class Pinned(val port: Int, val user: String, val hostKeys: List<String>)

    val pinned: LinkedHashMap<String, Pinned>
        get() { gate.await(); return _pinned }
    private var _backup: BackupLogin? = null
    private var _deviceKey: DeviceKey? = null
    private val _servers = LinkedHashMap<String, BackupLogin>()

    private val _forNewServer = LinkedHashMap<String, Pair<String, String>>()

    private val _noVaultKeys = LinkedHashMap<String, Pair<String, String>>()

    private val _pinned = LinkedHashMap<String, Pinned>()

    /** sealed contents as last read from or written to the file. */
    private var text: String? = file?.takeIf { it.isFile }?.readText()

    /**
     * True when the file held content at construction or after any save; forget makes it false
     * again.
     */
    val exists: Boolean get() = text != null

    /** Lets the accessors wait until a pending load has finished. */
    private val gate = LoadGate()
    fun beginLoad() = gate.begin()
    /**
     * backup and deviceKey are left out when null, while the four maps are always written, even
     * when empty.
     */
    fun save(main: String) {
        gate.await()
        val json = buildJsonObject {
            // Parsing the toJson string again nests the backup as a JSON object rather than a
            // quoted string.
            _backup?.let { put("backup", Json.parseToJsonElement(it.toJson())) }
            _deviceKey?.let { dk ->
                put("deviceKey", buildJsonObject {
                    put("private", dk.privatePem)
                    put("public", dk.publicLine)
                })
            }
            put("noVaultKeys", buildJsonObject {
                _noVaultKeys.forEach { (k, v) ->
                    put(k, buildJsonObject {
                        // The pair's first value is stored as "label" and its second as "value",
                        // which read mirrors.
                        put("label", v.first); put("value", v.second)
                    })
                }
            })
            put("forNewServer", buildJsonObject {
                _forNewServer.forEach { (k, v) ->
                    put(k, buildJsonObject {
                        put("label", v.first); put("value", v.second)
                    })
                }
            })
            put("pinned", buildJsonObject {
                _pinned.forEach { (k, v) ->
                    put(k, buildJsonObject {
                        put("port", v.port)
                        put("user", v.user)
                        put("hostKeys", JsonArray(v.hostKeys.map { JsonPrimitive(it) }))
                    })
                }
            })
            put("servers", buildJsonObject {
                _servers.forEach { (k, v) -> put(k, Json.parseToJsonElement(v.toJson())) }
            })
        }
        val j = json.toString()
        val bytes = j.toByteArray(Charsets.UTF_8)
        // text is updated even when file is null, so an in-memory book can still be read back with
        // the same password.
        val t = Sealed.seal(TAG, bytes, main, iterations)
        text = t; file?.let { PrivateFiles.atomic(it, t) }
    }

    /**
     * The finally block releases the gate even if read throws; otherwise accessors waiting on it
     * would block forever.
     */
    fun load(main: String): Boolean {
        try {
            return read(main)
        } finally {
            gate.done()
        }
    }
    /** True when there is nothing stored or it was read; false on a wrong
     *  password or unreadable contents. */
    private fun read(main: String): Boolean {
        // With nothing stored, load counts as a success and leaves the fields unchanged.
        val c = text ?: return true
        // A null plain result, for example from a wrong password, returns false before any field
        // is touched.
        val plain = Sealed.open(TAG, c, main, iterations).plain ?: return false
        return try {
            val o = Json.parseToJsonElement(String(plain, Charsets.UTF_8)).jsonObject
            _backup = o["backup"]?.let { BackupLogin.parse(it.toString()) }
            // Fields are replaced one at a time, so an exception partway through leaves earlier
            // fields replaced and later ones as they were.
            _servers.clear()
            // Both "private" and "public" are required; a missing one throws on !! and read
            // returns false.
            _deviceKey = o["deviceKey"]?.jsonObject?.let {
                DeviceKey(
                    it["private"]!!.jsonPrimitive.content,
                    it["public"]!!.jsonPrimitive.content,
                )
            }
            _noVaultKeys.clear()
            o["noVaultKeys"]?.jsonObject?.forEach { (k, v) ->
                val e = v.jsonObject
                _noVaultKeys[k] = e["label"]!!.jsonPrimitive.content to
                    e["value"]!!.jsonPrimitive.content
            }
            _forNewServer.clear()
            o["forNewServer"]?.jsonObject?.forEach { (k, v) ->
                val e = v.jsonObject
                _forNewServer[k] = e["label"]!!.jsonPrimitive.content to
                    e["value"]!!.jsonPrimitive.content
            }
            _pinned.clear()
            // A missing key, or a port that is not an int, throws and fails the whole read.
            o["pinned"]?.jsonObject?.forEach { (k, v) ->
                val x = v.jsonObject
                _pinned[k] = Pinned(
                    x["port"]!!.jsonPrimitive.int,
                    x["user"]!!.jsonPrimitive.content,
                    x["hostKeys"]!!.jsonArray.map { it.jsonPrimitive.content },
                )
            }
            // A server entry for which BackupLogin.parse returns null is skipped instead of
            // failing the load; _servers was already cleared above.
            o["servers"]?.jsonObject?.forEach { (k, v) ->
                BackupLogin.parse(v.toString())?.let { _servers[k] = it }
            }
            true
        } catch (e: Exception) {
            false
        }
    }
    /**
     * Waits for a pending load, so a running load cannot refill the fields after they are cleared.
     */
    fun forget() {
        gate.await()
        _backup = null; _deviceKey = null
        _forNewServer.clear(); _noVaultKeys.clear(); _pinned.clear()
        _servers.clear()
        // Clearing text makes exists false; with a null file only the memory copy is cleared.
        text = null; file?.delete()
    }
}
