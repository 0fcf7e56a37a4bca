// Stands in for the ZalvoTix desktop app's vaultlink.sock and its calls to ElbeRia's control.sock, and LibreVPN's lpnet.sock.
package org.elberia.stubs

import java.io.File
import java.nio.channels.Channels
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.time.Instant
import jnr.unixsocket.UnixServerSocketChannel
import jnr.unixsocket.UnixSocketChannel
import jnr.unixsocket.UnixSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** A Unix socket at [path] that answers each line with one line from [answer]. */
class LineSocket(val path: File, private val mode: String = "rw-------", private val answer: (String) -> String) {
    private val server = UnixServerSocketChannel.open()

    fun start() = apply {
        path.parentFile.mkdirs(); path.delete()
        server.socket().bind(UnixSocketAddress(path))
        Files.setPosixFilePermissions(path.toPath(), PosixFilePermissions.fromString(mode))
        Thread({
            while (server.isOpen) {
                val ch = runCatching { server.accept() }.getOrNull() ?: break
                Thread({
                    ch.use {
                        val line = Channels.newInputStream(ch).bufferedReader().readLine() ?: return@use
                        val reply = runCatching { answer(line) }.getOrElse { obj("ok" to false, "error" to (it.message ?: it.toString())).toString() }
                        Channels.newOutputStream(ch).apply { write((reply + "\n").toByteArray()); flush() }
                    }
                }, "stub-line").apply { isDaemon = true }.start()
            }
        }, "stub-socket").apply { isDaemon = true }.start()
    }

    fun stop() { server.close(); path.delete() }
}

/**
 * Stands in for the ZalvoTix desktop app's vaultlink.sock (the wire of org.zalvotix.admin.vpn:
 * `{"method":M,"json":VaultLinkRequest}` in, one VaultLinkReply line out) and LibreVPN's
 * lpnet.sock (`{"op":"where","serverId":…}`). What it knows comes from a settings file:
 *
 *     {"locked":false, "autoVaults":true,
 *      "backup":{"service":"https://127.0.0.1:8444","pin":"<sha256>","source":"…","device":"…"},
 *      "servers":[{VaultLinkServer fields…, "authorizedKeys":"/root/.ssh/authorized_keys",
 *                  "relay":"http://127.0.0.1:8090", "ways":[{"url":…,"pin":…}],
 *                  "me":{"email","name"}, "people":[{"email","name"}],
 *                  "copy":{"address","port","certSha256","name"}}]}
 *
 * It signs vaults up on their server, adds device keys to authorized_keys, mints LibreBackup
 * pairing links, passes machine calls to the relay's owner paths, and keeps the Keyring a device
 * places on a server (in memory, put only against the hash last read).
 */
class ZalvoTixApp(private val settings: JsonObject) {
    private val servers = settings.arr("servers").mapNotNull { it as? JsonObject }.associateBy { it.s("id") }.toMutableMap()
    private val kept = HashMap<String, Pair<String?, String?>>()
    private val mine = setOf("authorizedKeys", "relay", "ways", "me", "people", "copy")

    private fun reply(vararg f: Pair<String, Any?>) = obj("ok" to true, *f).toString()
    private fun no(error: String) = obj("ok" to false, "error" to error).toString()
    private fun hash(t: String) = hex(MessageDigest.getInstance("SHA-256").digest(t.toByteArray()))

    /** One vaultlink.sock line. */
    @Synchronized fun vaultLink(line: String): String {
        val o = Json.parseToJsonElement(line).jsonObject
        val r = o.s("json").takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
        if (settings.s("locked") == "true") return obj("ok" to true, "locked" to true).toString()
        val method = o.s("method")
        if (method == "servers")
            return reply("autoVaults" to (settings.s("autoVaults") != "false"), "servers" to servers.values.map { JsonObject(it - mine) })
        if (method == "backup") return backup()
        if (method == "ownkey") return if (r.s("publicKey").isBlank()) no("No key was given.") else {
            servers.values.forEach { s -> s.s("authorizedKeys").takeIf { it.isNotEmpty() }?.let { allow(File(it), r.s("publicKey")) } }; reply()
        }
        val s = servers[r.s("serverId")] ?: servers.values.firstOrNull { it.s("serverId") == r.s("serverId") } ?: return no("unknown")
        val id = s.s("id")
        return when (method) {
            "register" -> register(s, r.s("signupToken"))
            "askreset" -> { servers[id] = s.w("memberVault" to "resetting", "resetAsked" to true); reply() }
            "copy" -> copy(s, r.s("action"))
            "allowkey" -> s.s("authorizedKeys").takeIf { it.isNotEmpty() }?.let { allow(File(it), r.s("publicKey")); reply() } ?: no("This server takes no device keys here.")
            "where" -> reply("where" to where(s))
            "keyring" -> keyring(id, r.s("keyringOp"), r.s("keyringText"), r.s("keyringReplaces"))
            "people" -> people(s, r.s("find"), r.arr("emails").map { (it as kotlinx.serialization.json.JsonPrimitive).content })
            "machines" -> s.s("relay").takeIf { it.isNotEmpty() }?.let { relay ->
                val (status, body) = fetch(r.s("method").ifEmpty { "GET" }, relay.trimEnd('/') + "/lp/app/v1/owner/machines" + r.s("path"), r.s("body").ifEmpty { null })
                reply("machines" to obj("status" to status, "body" to body))
            } ?: no("unknown")
            else -> no("unknown")
        }
    }

    /** One lpnet.sock line. */
    @Synchronized fun lpnet(line: String): String {
        val o = Json.parseToJsonElement(line).jsonObject
        if (o.s("op") != "where") return no("unknown op")
        val s = servers[o.s("serverId")] ?: servers.values.firstOrNull { it.s("serverId") == o.s("serverId") }
        return obj("id" to o["id"], "ok" to true, "where" to (s?.let(::where) ?: obj("known" to false))).toString()
    }

    private fun where(s: JsonObject) = obj("known" to true, "name" to s.s("name"), "vaultUrl" to s.s("vaultUrl"),
        "addresses" to listOf(s.s("address")).filter { it.isNotEmpty() }, "ways" to s.arr("ways"))

    private fun allow(f: File, line: String) {
        val had = if (f.exists()) f.readLines() else emptyList()
        if (line.trim() !in had.map { it.trim() }) { f.parentFile?.mkdirs(); f.writeText((had + line.trim()).joinToString("\n") + "\n") }
    }

    /** Carries a sign-up the vault prepared (BwClient.prepareSignup) to the server, as the app that holds the invitation. */
    private fun register(s: JsonObject, signup: String): String {
        val url = s.s("vaultUrl").trimEnd('/').ifEmpty { return no("This server has no vault.") }
        val b = runCatching { Json.parseToJsonElement(signup).jsonObject }.getOrNull() ?: return no("The sign-up wasn't understood.")
        val (sc, token) = fetch("POST", "$url/identity/accounts/register/send-verification-email",
            obj("email" to b.s("email"), "name" to "ElbeRia", "receiveMarketingEmails" to false).toString(), s.s("vaultCertSha256"))
        val (code, body) = if (sc == 404 || sc == 405)
            fetch("POST", "$url/identity/accounts/register", b.w("key" to b.s("userSymmetricKey"), "keys" to b["userAsymmetricKeys"]).toString(), s.s("vaultCertSha256"))
            else fetch("POST", "$url/identity/accounts/register/finish", b.w("emailVerificationToken" to token.trim().trim('"')).toString(), s.s("vaultCertSha256"))
        if (code !in 200..299) return no("The server refused the sign-up ($code): ${body.take(200)}")
        if (s.s("memberVault").isNotEmpty()) servers[s.s("id")] = s.w("memberVault" to "ready", "resetAsked" to false)
        return reply()
    }

    private fun copy(s: JsonObject, action: String): String {
        val c = s["copy"] as? JsonObject ?: return no("This server keeps no copies.")
        return when (action) {
            "on" -> {
                val sb = obj("id" to "copy-${s.s("id")}", "name" to c.s("name").ifEmpty { "LibreBackup" }, "address" to c.s("address"),
                    "port" to c.i("port"), "certSha256" to c.s("certSha256"), "app" to "elberia", "order" to 0)
                servers[s.s("id")] = s.w("vaultCopy" to "on", "standbys" to listOf(sb))
                reply("address" to c.s("address"), "port" to c.i("port"), "certSha256" to c.s("certSha256"))
            }
            "off" -> { servers[s.s("id")] = s.w("vaultCopy" to "", "standbys" to emptyList<Any>()); reply() }
            else -> no("unknown")
        }
    }

    private fun backup(): String {
        val b = settings["backup"] as? JsonObject ?: return no("This app has no LibreBackup.")
        val (code, body) = fetch("POST", b.s("service").trimEnd('/') + "/app/v1/codes", "{}", b.s("pin"))
        if (code != 200) return no("LibreBackup didn't make a code ($code).")
        return reply("link" to Json.parseToJsonElement(body).jsonObject.s("link"), "backupName" to b.s("name").ifEmpty { "LibreBackup" },
            "source" to b.s("source").ifEmpty { null }, "deviceName" to b.s("device").ifEmpty { null })
    }

    private fun keyring(id: String, op: String, text: String, replaces: String): String {
        val (now, prev) = kept[id] ?: (null to null)
        fun k(t: String?, conflict: Boolean = false) = reply("keyring" to obj("kept" to (t != null && !conflict), "conflict" to conflict,
            "text" to t, "hash" to t?.let(::hash), "at" to Instant.now().toString()))
        return when (op) {
            "get" -> k(now)
            "prev" -> k(prev)
            "delete" -> { kept[id] = null to now; k(null) }
            "put" -> if ((now?.let(::hash) ?: "") != replaces) k(now, conflict = true)
                     else if (text.isBlank()) no("Nothing to keep.") else { kept[id] = text to now; k(text) }
            else -> no("unknown")
        }
    }

    private fun people(s: JsonObject, find: String, emails: List<String>): String {
        val all = s.arr("people").mapNotNull { it as? JsonObject }
        val f = find.trim()
        val found = if (f.isEmpty()) null else all.firstOrNull { it.s("email").equals(f, true) }
            ?: all.filter { it.s("name").contains(f, true) }.singleOrNull()
        return reply("people" to obj("me" to s["me"], "found" to found, "people" to all.filter { p -> emails.any { it.equals(p.s("email"), true) } }))
    }

    companion object {
        /**
         * `--settings=FILE [--vaultlink=PATH] [--lpnet=PATH]` (or `call …`, below): vaultlink.sock defaults to
         * `$XDG_RUNTIME_DIR/zalvotix/vaultlink.sock`, lpnet.sock to `/run/librevpn/lpnet.sock`
         * (whose folder must be root's, so run as root for that one; `--lpnet=` leaves it out).
         */
        @JvmStatic fun main(args: Array<String>) {
            val o = opts(args)
            if (args.firstOrNull() == "call") return call(args[1], args.getOrNull(2)?.takeIf { !it.startsWith("--") } ?: "{}", o)
            val app = ZalvoTixApp(Json.parseToJsonElement(File(o["settings"] ?: error("--settings=FILE is needed")).readText()).jsonObject)
            val vl = o["vaultlink"]?.let(::File) ?: File(System.getenv("XDG_RUNTIME_DIR") ?: error("no XDG_RUNTIME_DIR: give --vaultlink=PATH"), "zalvotix/vaultlink.sock")
            LineSocket(vl, answer = app::vaultLink).start(); println("vaultlink.sock at $vl")
            val lp = o["lpnet"] ?: "/run/librevpn/lpnet.sock"
            if (lp.isNotEmpty()) { LineSocket(File(lp), "rw-rw-rw-", app::lpnet).start(); println("lpnet.sock at $lp") }
            Thread.currentThread().join()
        }

        /**
         * `call METHOD [REQUEST] [--edition=NAME] [--control=PATH]`: one control.sock line, `{"method":M,"json":"<REQUEST>"}`
         * (REQUEST is VaultWire's request JSON, `{}` when left out), to the running ElbeRia at
         * `$XDG_RUNTIME_DIR/elberia/control.sock`; with an edition NAME the request carries the card
         * `"edition":{"name":NAME,"ask":true}`. Prints the answer line.
         */
        private fun call(method: String, request: String, o: Map<String, String>) {
            val r = Json.parseToJsonElement(request).jsonObject.let { r -> o["edition"]?.let { r.w("edition" to obj("name" to it, "ask" to true)) } ?: r }
            val path = o["control"]?.let(::File) ?: File(System.getenv("XDG_RUNTIME_DIR") ?: error("no XDG_RUNTIME_DIR: give --control=PATH"), "elberia/control.sock")
            UnixSocketChannel.open(UnixSocketAddress(path)).use { c ->
                Channels.newOutputStream(c).apply { write((obj("method" to method, "json" to r.toString()).toString() + "\n").toByteArray()); flush() }
                println(Channels.newInputStream(c).bufferedReader().readLine())
            }
        }
    }
}
