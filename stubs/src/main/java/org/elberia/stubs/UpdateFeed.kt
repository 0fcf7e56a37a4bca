// Stands in for the update feed that DesktopUpdates asks.
package org.elberia.stubs

import java.io.File
import java.security.MessageDigest

/**
 * Stands in for the update feed that DesktopUpdates asks: `GET /<id>/linux-<amd64|arm64>.json`
 * answers `{version, url, sha256}` for the newest package in [dir]/<id>/ named
 * `<pkg>_<version>_<amd64|arm64|all>.deb`, and `GET /<id>/<file>.deb` serves it. The app finds
 * the feed through the `update-host` file in its config folder.
 */
class UpdateFeed(private val dir: File, port: Int = 0, host: String = "127.0.0.1") {
    val web = Web(port, host)
    private val deb = Regex("""[a-z0-9.+-]+_([0-9][A-Za-z0-9.+~-]*)_(amd64|arm64|all)\.deb""")

    init {
        web.on("GET", "/([A-Za-z0-9._-]+)/linux-(amd64|arm64)\\.json") { c ->
            val newest = File(dir, c.groups[0]).listFiles().orEmpty().mapNotNull { f -> deb.matchEntire(f.name)?.takeIf { it.groupValues[2] in setOf(c.groups[1], "all") }?.let { f to it.groupValues[1] } }
                .maxWithOrNull { a, b -> compare(a.second, b.second) } ?: return@on fail(404, "message" to "No package for ${c.groups[0]} on ${c.groups[1]}.")
            ok(obj("version" to newest.second, "url" to newest.first.name, "sha256" to hex(MessageDigest.getInstance("SHA-256").digest(newest.first.readBytes()))))
        }
        web.on("GET", "/([A-Za-z0-9._-]+)/([^/]+\\.deb)") { c ->
            val f = File(File(dir, c.groups[0]), c.groups[1]).takeIf { it.isFile && deb.matches(it.name) } ?: return@on fail(404, "message" to "No such package.")
            Answer(200, "", "application/vnd.debian.binary-package", f.readBytes())
        }
    }

    /** Numbers compare as numbers: 0.1.10 comes after 0.1.9. */
    private fun compare(a: String, b: String): Int {
        val x = a.split('.', '-', '+', '~'); val y = b.split('.', '-', '+', '~')
        for (i in 0 until maxOf(x.size, y.size)) {
            val p = x.getOrElse(i) { "0" }; val q = y.getOrElse(i) { "0" }
            val d = if (p.toLongOrNull() != null && q.toLongOrNull() != null) p.toLong().compareTo(q.toLong()) else p.compareTo(q)
            if (d != 0) return d
        }
        return 0
    }

    fun start() = apply { web.start() }

    companion object {
        /** `--dir=FOLDER --port=8731`: then write `http://127.0.0.1:8731` into the app's config/update-host. */
        @JvmStatic fun main(args: Array<String>) {
            val o = opts(args)
            val f = UpdateFeed(File(o["dir"] ?: error("--dir=FOLDER is needed")), o["port"]?.toInt() ?: 8731, o["host"] ?: "127.0.0.1").start()
            println("update feed at ${f.web.base}")
            Thread.currentThread().join()
        }
    }
}
