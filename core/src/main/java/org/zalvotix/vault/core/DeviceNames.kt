package org.zalvotix.vault.core

import java.io.File

/** Names the user gave to device keys, by fingerprint, one `fingerprint<TAB>name` a line in [file]. */
class DeviceNames(private val file: File? = null) {
    private val names = LinkedHashMap<String, String>()

    init {
        file?.takeIf { it.isFile }?.readLines()?.forEach { l ->
            val t = l.indexOf('\t')
            if (t > 0) names[l.substring(0, t)] = l.substring(t + 1)
        }
    }

    @Synchronized
    fun get(fp: String): String? = names[fp]

    /** A blank name forgets the one given before. */
    @Synchronized
    fun set(fp: String, name: String) {
        val n = name.replace(Regex("[\\t\\r\\n]"), " ").trim()
        if (n.isEmpty()) names.remove(fp) else names[fp] = n
        file?.let { f -> PrivateFiles.write(f, names.entries.joinToString("") { "${it.key}\t${it.value}\n" }) }
    }
}
