package org.zalvotix.admin.update

import java.io.File

/**
 * The update watcher of a desktop app. Its feed is `<host>/<id>/linux-<arch>.json` at
 * updates.example, or at the address in [configDir]/update-host (for instance a feed on this
 * machine, `http://127.0.0.1:8731`).
 */
object DesktopUpdates {
    const val HOST = "https://updates.example"

    fun watcher(
        configDir: File,
        id: String,
        name: String,
        pkg: String,
        version: String,
        installPaths: List<String>,
        front: () -> Unit,
    ): UpdateWatcher {
        val host = runCatching { File(configDir, "update-host").readText().trim() }.getOrNull()?.ifBlank { null } ?: HOST
        val arch = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "arm64" else "amd64"
        return UpdateWatcher(UpdateSpec(id, name, pkg, version, installPaths, "${host.trimEnd('/')}/$id/linux-$arch.json"), configDir, front)
    }
}
