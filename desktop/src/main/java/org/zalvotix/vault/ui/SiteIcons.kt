package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.zalvotix.vault.core.ConnServer

/**
 * Fetches a site's icon from the user's server:
 *   GET <server>/icons/<host>/icon.png
 *
 * icon() returns whatever it has at once (or null) and queues what is missing;
 * decoding is done by the given callback, and the finished image goes into Compose state.
 * Servers are tried in turn; a non-200 / an error / an empty reply or one larger than
 * 256 KB = "no icon".
 */
class SiteIcons(private val decode: (ByteArray) -> ImageBitmap) {

    private val got = mutableStateMapOf<String, ImageBitmap?>()
    // What has already been requested or is being requested, so no duplicate is queued on every
    // recomposition of the list.
    private val asked = HashSet<String>()
    private val pool: ExecutorService =
        Executors.newFixedThreadPool(3) { r -> Thread(r, "site-icons").apply { isDaemon = true } }

    /** The icon from memory (or null = none / still loading); a miss is queued once. */
    fun icon(server: ConnServer, site: String): ImageBitmap? {
        val host = hostOf(site) ?: return null
        // Server id is in the key, so one host is cached separately per server.
        val key = server.id + "|" + host
        if (got.containsKey(key)) return got[key]          // already known: bitmap or null
        // asked is never cleared, so each key is fetched at most once per instance.
        synchronized(asked) { if (!asked.add(key)) return null }
        pool.execute {
            val bmp = runCatching {
                fetch(server, host)?.let { decode(it) }
            }.getOrNull()
            // Writing Compose state triggers recomposition; a cached null stops retries of missing
            // icons.
            got[key] = bmp                                  // null in the cache: don't ask again
        }
        return null                                         // no icon while loading
    }

    /** Background thread. Bytes only: decoding happens outside. */
    private fun fetch(server: ConnServer, host: String): ByteArray? {
        for (a in server.addresses) {                       // the server's addresses in turn
            val base = a.trim().trimEnd('/')
            // Addresses without an http or https scheme are skipped.
            if (!base.startsWith("https://") && !base.startsWith("http://")) continue
            val bytes = runCatching {
                val u = URL("$base/icons/$host/icon.png")
                val c = (u.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000; readTimeout = 8000; instanceFollowRedirects = true
                }
                try {
                    if (c.responseCode != 200) return@runCatching null
                    // Reads one byte past MAX to detect oversize: 262145 bytes means the icon
                    // exceeds 256 KB and is dropped.
                    c.inputStream.use { it.readNBytes(MAX + 1) }.takeIf { it.isNotEmpty() && it.size <= MAX }
                } finally { c.disconnect() }
            }.getOrNull()
            if (bytes != null) return bytes
        }
        return null
    }

    companion object {
        private const val MAX = 256 * 1024
        private val NAME = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")
        private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

        /** host (lowercase) of a clean DNS name; a bare IP / "localhost" gives null (= no icon). */
        fun hostOf(site: String): String? {
            val s = site.trim()
            if (s.isEmpty() || (s.contains("://") && !s.lowercase().startsWith("http://")
                                                  && !s.lowercase().startsWith("https://"))) return null
            val url = if (s.contains("://")) s else "https://$s"
            val h = runCatching { URI(url).host }.getOrNull()
                ?.lowercase()?.trimEnd('.') ?: return null
            return h.takeUnless { IPV4.matches(it) }?.takeIf { NAME.matches(it) }
        }
    }
}
