package org.zalvotix.vault.core

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Talking to the server on behalf of one paired machine.
 *
 *  Every request is signed with this machine's keys, and whatever the server hands over is
 *  locked to this machine's box key.
 *
 *  [sleep] and [clock] default to [Thread.sleep] and the system clock. */
class MachineClient(
    private val state: MachineState,
    private val http: Http,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val base = "/lp/app/v1/machine"

    @Throws(IOException::class, MachineRefused::class)
    private fun call(method: String, path: String, body: String? = null): JsonObject {
        // The signature covers the method, the path without the server prefix, the exact body
        // bytes (empty when there is no body) and the current clock time.
        val header = MachineSigning.header(
            state.id, state.keys, method, path, body?.toByteArray() ?: ByteArray(0), clock()
        )
        val r = http.request(
            method, state.server + path, body,
            headers = mapOf("Authorization" to header, "X-ZalvoTix-Request" to "1"),
        )
        // The body is parsed before the status is checked, so a refusal whose body is not JSON
        // surfaces as an IOException carrying the status code, not as MachineRefused.
        val dictionary = try {
            Json.parseToJsonElement(r.body).jsonObject
        } catch (_: Exception) {
            throw IOException("the server's answer was not understood (${r.code})")
        }
        if (!r.ok) {
            throw MachineRefused(
                dictionary["code"]?.jsonPrimitive?.contentOrNull ?: "refused",
                dictionary["error"]?.jsonPrimitive?.contentOrNull ?: "The server refused.",
            )
        }
        return dictionary
    }

    /** Fetches the machine's mode and, if the server sends one, its unlocked index. */
    fun index(): Pair<String, MachineIndex?> {
        val dictionary = call("GET", "$base/index")
        // A missing mode is treated as "ask", the same default redeem uses.
        val mode = dictionary["mode"]?.jsonPrimitive?.contentOrNull ?: "ask"
        // Without an index, only the mode is returned and nothing is opened.
        val locked = dictionary["index"]?.jsonPrimitive?.contentOrNull
            ?: return mode to null
        val bytes = MachineLock.open(
            locked, state.keys.box, MachineLock.aad(state.id, LockPurpose.INDEX, "index")
        )
        return mode to MachineIndex.parse(bytes.toString(Charsets.UTF_8))
    }

    /** Asks for an item. If the server does not hand it over at once, it opens a request and
     *  this waits for an answer over there, for up to [waitMs].
     *
     *  [waiting] is called as soon as the server has opened the request, before the first
     *  two-second interval.
     *
     *  The deadline is measured against the clock, not counted in two-second intervals. */
    fun read(itemId: String, waitMs: Long = 125_000, waiting: () -> Unit = {}): MachineItem {
        val answered = call(
            "POST", "$base/read",
            buildJsonObject { put("item", itemId) }.toString(),
        )
        answered["locked"]?.jsonPrimitive?.contentOrNull?.let {
            // An item handed over at once is bound to the ITEM purpose. One answered through a
            // request is bound to ANSWER and the request id, so neither opens as the other.
            return open(it, MachineLock.aad(state.id, LockPurpose.ITEM, itemId), itemId)
        }
        val request = answered["request"]?.jsonPrimitive?.contentOrNull
            ?: throw IOException("the server's answer was not understood")
        // A request's id is bound into a path, a signature and an AAD. Whatever does not look
        // like its own id has no business there.
        if (!Regex("^r_[0-9a-f]{16}$").matches(request)) {
            throw IOException("the server's answer was not understood")
        }
        // This is called once, before any polling, and never again.
        waiting()
        val deadline = clock() + waitMs
        // Time spent inside each call counts against the deadline. With the default 125_000 and
        // instant answers, that is at most about 62 polls. A waitMs of zero or less never polls
        // and ends as expired.
        while (clock() < deadline) {
            sleep(2_000)
            val dictionary = call("GET", "$base/read/$request")
            // Any state other than these three, including a missing one, ends the wait as expired.
            when (dictionary["state"]?.jsonPrimitive?.contentOrNull) {
                "allowed" -> return open(
                    dictionary["locked"]!!.jsonPrimitive.content,
                    MachineLock.aad(state.id, LockPurpose.ANSWER, itemId, request),
                    itemId,
                )
                "refused" -> throw MachineRefused("refused", "Not allowed. The person said no.")
                "waiting" -> continue
                else -> throw MachineRefused("expired", "No answer in two minutes.")
            }
        }
        throw MachineRefused("expired", "No answer in two minutes.")
    }

    /** Opens an item handed over by the server and makes sure it is the one that was asked
     *  for. */
    private fun open(locked: String, aad: ByteArray, itemId: String): MachineItem {
        val item = MachineItem.parse(
            MachineLock.open(locked, state.keys.box, aad).toString(Charsets.UTF_8)
        )
        if (item.id != itemId) {
            throw MachineLockError("the server handed over another item")
        }
        return item
    }

    companion object {
        /** Redeems a pairing code with the machine's public keys and returns the id, name and
         *  mode the server gave this machine.
         *
         *  If the server reports a fingerprint, it has to match the one seen here. */
        fun redeem(http: Http, link: MachinePairLink, keys: MachineKeys): Triple<String, String, String> {
            val body = buildJsonObject {
                put("code", link.code)
                put("signPub", BwCrypto.b64(keys.signPub))
                put("boxPub", BwCrypto.b64(keys.boxPub))
            }.toString()
            // This is not signed, because the machine has no id until the code is redeemed.
            val r = http.request(
                "POST", link.server + "/lp/app/v1/machine/redeem", body,
                headers = mapOf("X-ZalvoTix-Request" to "1"),
            )
            val dictionary = try {
                Json.parseToJsonElement(r.body).jsonObject
            } catch (_: Exception) {
                throw IOException("the server's answer was not understood (${r.code})")
            }
            if (!r.ok) {
                throw MachineRefused(
                    dictionary["code"]?.jsonPrimitive?.contentOrNull ?: "refused",
                    dictionary["error"]?.jsonPrimitive?.contentOrNull ?: "The server refused.",
                )
            }
            // The match is checked only when the server sends a fingerprint. Without one, the keys
            // are accepted as sent.
            dictionary["fingerprint"]?.jsonPrimitive?.contentOrNull?.let {
                if (it != keys.fingerprint) {
                    throw MachineRefused(
                        "mismatch",
                        "The server saw different keys from this machine's. Nothing was paired here.",
                    )
                }
            }
            return Triple(
                dictionary["id"]!!.jsonPrimitive.content,
                dictionary["name"]?.jsonPrimitive?.contentOrNull ?: "",
                dictionary["mode"]?.jsonPrimitive?.contentOrNull ?: "ask",
            )
        }
    }
}
