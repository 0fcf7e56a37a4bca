package org.zalvotix.vault.core

import java.io.IOException
import java.time.Instant
import java.time.ZoneId

/**
 * Once a week, the open Vault is sealed again, put on the LibreBackup
 * drive, read back and opened again to be sure it says what it should.
 * Only the newest [KEEP] dated copies are left on the drive.
 *
 * The caller starts it; this code decides nothing except *whether it is
 * time*.
 */
class WeeklyCopy(
    private val ssh: SshExec,
    deviceId: String,
    private val lvault: Lvault = Lvault(),
) {
    /**
     * Only 1 to 80 ASCII letters, digits, '_' or '-' are kept, because the id is pasted into shell
     * paths; anything else leaves it null and every run stops before connecting.
     */
    private val id = deviceId.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) }

    fun run(contents: LvaultContents, password: String, nowMs: Long,
            zone: ZoneId = ZoneId.systemDefault()): WeeklyResult {
        val written = contents.servers.sumOf { it.items.size }
        if (id == null) return bad(nowMs, written, "This device's LibreBackup login has no usable name.")

        // The name holds only the local date in zone, so a second run on the same day replaces
        // that day's copy.
        val name = "ElbeRia-" + Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate() + ".lvault"
        val bytes = try {
        lvault.write(contents, password).toByteArray()
    } catch (e: Exception) {
        return bad(nowMs, written, "The copy could not be made.")     // no copy was made, and no copy was lost
    }
        try {
            // Exit 3 means the bytes arrived different and .new was removed; a failing hash after
            // the rename exits 1 and lands in else.
            val w = ssh.run(prefix() + write(name, SshConnectorBackup.sha256(bytes)), bytes, WRITE_MS)
            when (w.exit) {
                3 -> return bad(nowMs, written, "The copy didn't arrive whole, so the older copies were kept.")
                0 -> {}
                else -> return bad(nowMs, written, "LibreBackup couldn't keep the copy, so the older copies were kept.")
            }
            // Each run is its own shell, so prefix() is sent again to set d; '§' becomes '$' so
            // Kotlin leaves shell variables alone.
            val r = ssh.run(prefix() + "cat \"§d/$name\"".replace('§', '$'), null, WRITE_MS)
            if (r.exit != 0) return bad(nowMs, written, "The copy could not be read back from LibreBackup.")
            val o = lvault.open(r.text.trim(), password)
            when (o) {
                is LvaultOpen.WrongPassword ->
                    return bad(nowMs, written, "The copy did not open with your Keyring password.")
                is LvaultOpen.Damaged ->
                    return bad(nowMs, written, "The copy read back damaged.")
                is LvaultOpen.Ok -> {
                    // Only counts are compared: items, servers and Keyring servers.
                    val got = o.contents.servers.sumOf { it.items.size }
                    if (got != written ||
                        o.contents.servers.size != contents.servers.size ||
                        o.contents.keyring?.servers?.size != contents.keyring?.servers?.size)
                        return bad(nowMs, written, "The copy opened but held $got of $written items.")
                }
            }
            // Pruning only follows a matching read-back, so a failed copy never costs an older
            // one. The anchored grep skips .new files, sort -r puts the newest dates first, and
            // tail removes all after KEEP; the final true means pruning never fails the run.
            ssh.run(prefix() + ("ls -1 \"§d\" | grep -E '^ElbeRia-[0-9]{4}-[0-9]{2}-[0-9]{2}\\.lvault§' | " +
                "sort -r | tail -n +${KEEP + 1} | while IFS= read -r f; do rm -f \"§d/§f\"; done; true").replace('§', '$'),
                null, 30_000)
            return WeeklyResult(nowMs, written, null)
        } catch (e: BackupRefused) {
            return bad(nowMs, written, "LibreBackup didn't accept this device's login.")
        } catch (e: IOException) {
            return bad(nowMs, written, "LibreBackup didn't answer.")
        }
    }

    // Creates this device's copies folder on the backup host, closes it
    // to everyone else, and leaves its path in d.
    private fun prefix() =
        ("""set -e; b=§(dirname "§{BACKUPSERVER_DATA:-/var/lib/backupsink/data}"); umask 077; d="§b/elberia"; """ +
        """mkdir -p "§d/copies/$id"; chmod 700 "§d" "§d/copies" "§d/copies/$id"; d="§d/copies/$id"; """).replace('§', '$')

    // cat writes a beside name, the bytes are hashed AS WRITTEN, and only
    // then are they renamed over the real name and hashed again. The file
    // a device can later ask for is never one it could not have checked.
    private fun write(name: String, hash: String) =
        ("n=\"§d/$name\"; cat > \"§n.new\"; " +
        "[ \"§(sha256sum < \"§n.new\" | cut -d' ' -f1)\" = $hash ] || { rm -f \"§n.new\"; exit 3; }; " +
        "mv -f \"§n.new\" \"§n\"; " +
        "sync; [ \"§(sha256sum < \"§n\" | cut -d' ' -f1)\" = $hash ]").replace('§', '$')

    /** A result of an attempt that names what went wrong. */
    private fun bad(nowMs: Long, written: Int, why: String) = WeeklyResult(nowMs, written, why)

    companion object {
        /** How many dated copies are kept on the drive. */
        const val KEEP = 8

        /** The week between copies. */
        const val EVERY_DAYS = 7

        private const val WRITE_MS = 180_000
        private const val DAY_MS = 86_400_000L

        /** Has a week gone by since the last good copy? One that has
         *  never succeeded is simply late. */
        fun due(lastGoodMs: Long, nowMs: Long): Boolean =
            lastGoodMs <= 0L || nowMs - lastGoodMs >= EVERY_DAYS * DAY_MS

        /**
         * Decides whether a copy is made now:
         *  • no open Vault (no password) → null;
         *  • not forced, and switched off or not due → null;
         *  • otherwise the copy is made by [make].
         */
        fun tick(password: String?, enabled: Boolean, lastGoodMs: Long, nowMs: Long,
                 force: Boolean, make: (password: String) -> WeeklyResult): WeeklyResult? {
            val p = password ?: return null
            // force skips the switch and the due check, but never runs without a password.
            if (!force && (!enabled || !due(lastGoodMs, nowMs))) return null
            return make(p)
        }
    }
}
