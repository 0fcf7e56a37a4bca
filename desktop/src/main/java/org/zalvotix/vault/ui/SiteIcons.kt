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
 * Запрашивает иконку сайта с сервера пользователя:
 *   GET <server>/icons/<host>/icon.png
 *
 * icon() сразу отдаёт что есть (или null), недостающее ставит в очередь;
 * декод — переданным колбэком, готовая картинка попадает в Compose-state.
 * Серверы перебираются по очереди; не 200 / ошибка / пустой ответ или больше
 * 256 KB = «нет иконки».
 */
class SiteIcons(private val decode: (ByteArray) -> ImageBitmap) {

    private val got = mutableStateMapOf<String, ImageBitmap?>()
    // Что уже запрошено/запрашивается — не ставим дубль в очередь на каждой
    // рекомпозиции списка.
    private val asked = HashSet<String>()
    private val pool: ExecutorService =
        Executors.newFixedThreadPool(3) { r -> Thread(r, "site-icons").apply { isDaemon = true } }

    /** Иконка из памяти (или null = нет / ещё грузится); промах однажды — в очередь. */
    fun icon(server: ConnServer, site: String): ImageBitmap? {
        val host = hostOf(site) ?: return null
        // Server id is in the key, so one host is cached separately per server.
        val key = server.id + "|" + host
        if (got.containsKey(key)) return got[key]          // уже знаем: bitmap или null
        // asked is never cleared, so each key is fetched at most once per instance.
        synchronized(asked) { if (!asked.add(key)) return null }
        pool.execute {
            val bmp = runCatching {
                fetch(server, host)?.let { decode(it) }
            }.getOrNull()
            // Writing Compose state triggers recomposition; a cached null stops retries of missing
            // icons.
            got[key] = bmp                                  // null в кэш: не дёргать повторно
        }
        return null                                         // пока грузится — без иконки
    }

    /** Фоновый поток. Только байты: декод снаружи. */
    private fun fetch(server: ConnServer, host: String): ByteArray? {
        for (a in server.addresses) {                       // адреса сервера по очереди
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

        /** host (lowercase) чистого DNS-имени; голый IP / «localhost» — null (= нет иконки). */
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
