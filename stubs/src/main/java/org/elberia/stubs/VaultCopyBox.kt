// Stands in for the vault-copy box, a LibreBackup standby that keeps a read-only copy of a vault.
package org.elberia.stubs

import java.io.File
import java.time.Instant

/**
 * Stands in for the vault-copy box (a LibreBackup standby): HTTPS with a self-signed certificate
 * made at start, whose SHA-256 the app pins. It keeps a read-only copy of a vault server's state,
 * taken from [source] at start and on each `POST /.vault-copy/refresh` (429 when asked again
 * within [gapMs]), answers `GET /.vault-copy/status` about that copy, and serves the vault API
 * read-only over it.
 */
class VaultCopyBox(private val source: () -> String, port: Int = 0, host: String = "127.0.0.1", private val gapMs: Long = 2_000) {
    val tls = Tls(host)
    private val vault = VaultServer(readOnly = true)
    private var fetchedAt = 0L
    private var failing = false
    val web = Web(port, host, tls)

    init {
        take()
        vault.mount(web)
        web.on("GET", "/.vault-copy/status") { _ ->
            val (accounts, items) = vault.counts()
            ok(obj("fetchedAt" to Instant.ofEpochMilli(fetchedAt).toString(), "revision" to Instant.ofEpochMilli(vault.newest()).toString(),
                "accounts" to accounts, "items" to items, "state" to if (failing) "failing" else "ok",
                "late" to (System.currentTimeMillis() - fetchedAt > 24 * 3_600_000L)))
        }
        web.on("POST", "/.vault-copy/refresh") { _ ->
            if (System.currentTimeMillis() - fetchedAt < gapMs) fail(429, "message" to "Refreshed a moment ago.")
            else if (take()) ok() else fail(502, "message" to "The vault server's state couldn't be read.")
        }
    }

    @Synchronized private fun take(): Boolean = try {
        vault.load(source()); fetchedAt = System.currentTimeMillis(); failing = false; true
    } catch (e: Exception) {
        System.err.println("vault copy: $e"); failing = true; false
    }

    fun start() = apply { web.start() }

    companion object {
        /** `--from=STATE_FILE --port=8443 --host=127.0.0.1`: copies the vault server started with `--state=STATE_FILE`. */
        @JvmStatic fun main(args: Array<String>) {
            val o = opts(args)
            val from = File(o["from"] ?: error("--from=STATE_FILE (the vault server's --state) is needed"))
            val box = VaultCopyBox({ from.readText() }, o["port"]?.toInt() ?: 8443, o["host"] ?: "127.0.0.1").start()
            println("vault copy at ${box.web.base} certificate SHA-256 ${box.tls.sha256}")
            Thread.currentThread().join()
        }
    }
}
