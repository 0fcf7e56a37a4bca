// Stands in for the LibreBackup pairing service (POST /app/v1/redeem).
package org.elberia.stubs

import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.security.SecureRandom

/**
 * Stands in for the LibreBackup pairing service: HTTPS with a self-signed certificate made at
 * start. Each one-time code it makes (`BS` + 10, for 10 minutes) redeems once at
 * `POST /app/v1/redeem`: the device's SSH key is added to [authorizedKeys] of the backup box (an
 * OpenSSH server, Debian's openssh-server) and the answer is that box's SSH login. New codes come
 * from `POST /app/v1/codes`, on this machine only.
 */
class BackupPairingService(
    private val sshAddress: String,
    private val sshPort: Int,
    private val sshUser: String,
    private val hostKeys: List<String>,
    private val authorizedKeys: File,
    val name: String = "LibreBackup",
    port: Int = 0,
    host: String = "127.0.0.1",
) {
    val tls = Tls(host)
    val web = Web(port, host, tls)
    private val codes = HashMap<String, Long>()
    private val misses = ArrayList<Long>()
    private val rnd = SecureRandom()

    init {
        web.on("POST", "/app/v1/codes") { c ->
            if (!c.loopback) return@on fail(403, "ok" to false, "error" to "local_only")
            val code = code(); ok(obj("code" to code, "link" to link(code)))
        }
        web.on("POST", "/app/v1/redeem") { c -> synchronized(this) { redeem(c) } }
    }

    fun start() = apply { web.start() }

    @Synchronized fun code(): String =
        ("BS" + (1..10).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("")).also { codes[it] = System.currentTimeMillis() + 600_000 }

    fun link(code: String) = "zalvotix://backup?c=$code&p=" + URLEncoder.encode("${web.base}~${tls.sha256}", "UTF-8") + "&n=" + URLEncoder.encode(name, "UTF-8")

    private fun redeem(c: Call): Answer {
        val now = System.currentTimeMillis()
        misses.removeIf { now - it > 60_000 }
        if (misses.size >= 5) return fail(429, "ok" to false, "error" to "slow_down")
        val b = c.json
        val code = b.s("code")
        if ((codes.remove(code) ?: 0) < now) { misses += now; return fail(400, "ok" to false, "error" to "bad_code") }
        val key = b.s("sshPublicKey").trim()
        if (!Regex("^(ssh-ed25519|ssh-rsa|ecdsa-sha2-nistp\\d+) [A-Za-z0-9+/=]+( [^\\n]*)?$").matches(key))
            return fail(400, "ok" to false, "error" to "bad_key")
        val source = b.s("sourceAddress")
        if (source.isNotEmpty() && runCatching { InetAddress.getByName(source).let { it.isSiteLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress } }.getOrNull() != true)
            return fail(400, "ok" to false, "error" to "bad_source_address")
        authorizedKeys.parentFile?.mkdirs()
        val had = if (authorizedKeys.exists()) authorizedKeys.readText() else ""
        authorizedKeys.writeText(had + (if (had.isEmpty() || had.endsWith("\n")) "" else "\n") + key + "\n")
        authorizedKeys.setReadable(false, false); authorizedKeys.setReadable(true, true)
        System.err.println("backup pairing: ${b["device"]} (${b.s("deviceId")}) may now log in as $sshUser")
        return ok(obj("ok" to true, "server" to obj("name" to name),
            "ssh" to obj("address" to sshAddress, "ports" to listOf(sshPort), "user" to sshUser, "hostKeys" to hostKeys)))
    }

    companion object {
        /**
         * `--ssh-port=22 --ssh-host=127.0.0.1 --ssh-user=$USER --host-keys=/etc/ssh/ssh_host_ed25519_key.pub,…
         * --authorized-keys=~/.ssh/authorized_keys --port=8444 --name=LibreBackup`: prints a pairing link.
         */
        @JvmStatic fun main(args: Array<String>) {
            val o = opts(args)
            val home = System.getProperty("user.home")
            val keys = o["host-keys"]?.split(',')?.map(::File)
                ?: File("/etc/ssh").listFiles { f -> f.name.matches(Regex("ssh_host_.*_key\\.pub")) }?.toList().orEmpty()
            val s = BackupPairingService(o["ssh-host"] ?: "127.0.0.1", o["ssh-port"]?.toInt() ?: 22, o["ssh-user"] ?: System.getProperty("user.name"),
                keys.map { it.readText().trim().split(' ').take(2).joinToString(" ") },
                File(o["authorized-keys"] ?: "$home/.ssh/authorized_keys"), o["name"] ?: "LibreBackup",
                o["port"]?.toInt() ?: 8444, o["host"] ?: "127.0.0.1").start()
            println("LibreBackup pairing at ${s.web.base}; a pairing link: ${s.link(s.code())}")
            Thread.currentThread().join()
        }
    }
}
