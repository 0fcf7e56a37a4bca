package org.zalvotix.vault.ui

import java.io.File
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.AllowedAppsWire
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.EditionAccess
import org.zalvotix.vault.core.PrivateFiles

// The allow-list of apps, kept in one file and edited through EditionAccess.
// A missing or unreadable file reads as no text.
class AllowedAppsFile(private val file: File) {
    /**
     * Synchronized with the edits, so a read never runs in the middle of a save made through this
     * instance.
     */
    @Synchronized fun all(): List<AllowedApp> =
        AllowedAppsWire.parse(runCatching { file.readText() }.getOrNull())

    /**
     * Read, edit and write happen under one lock, so two edits here cannot drop each other's
     * change.
     */
    @Synchronized fun allow(c: Candidate, now: Long) = save(EditionAccess.allow(all(), c, now))

    @Synchronized fun remove(key: String) = save(EditionAccess.remove(all(), key))

    private fun save(list: List<AllowedApp>) {
        PrivateFiles.atomic(file, AllowedAppsWire.write(list))
    }
}
