package org.zalvotix.admin.ssh

/** The comment a device's SSH key carries: `app[-user]-device-name-xxxxxx`, the tail taken from its fingerprint. */
object KeyComment {
    private fun slug(s: String) = s.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    fun make(app: String, user: String?, device: String, fingerprint: String): String {
        val tail = fingerprint.removePrefix("SHA256:").lowercase().filter { it in 'a'..'z' || it in '0'..'9' }.take(6)
        return listOf(slug(app), user?.let(::slug).orEmpty(), slug(device).ifEmpty { "device" }, tail)
            .filter { it.isNotEmpty() }.joinToString("-")
    }
}
