package org.zalvotix.vault.core

import java.security.MessageDigest

/**
 * The connector backup over SSH to the backupsink — put and get a single
 * sealed connector file at the fixed path
 * `<parent of data-dir>/elberia/elberia-connector.sealed`, reached via
 * [SshExec].
 *
 *  - `put`: stream the sealed text over stdin to a staging file, verify its
 *    sha256, keep the previous sink copy as `.prev`, rename in, then verify
 *    the stored bytes.
 *  - `get`: try the current sink file, falling back to `.prev` if the current
 *    one can't be read or doesn't look like a connector file.
 *
 * The sha256 checks guard against transport corruption, not tampering.
 */
class SshConnectorBackup(private val ssh: SshExec) : ConnectorBackup {
    /**
     * True iff the most recent remote command was explicitly refused by the
     * backupsink (an SSH auth rejection — see [BackupRefused]), as opposed to
     * a transport failure. Cleared by every command that runs successfully.
     */
    @Volatile
    var refused: Boolean = false
        private set

    /** Run one ssh command, recording an explicit backupsink refusal as [refused]. */
    private fun exec(command: String, stdin: ByteArray? = null): SshResult =
        try {
            val r = ssh.run(command, stdin)
            // Any command that returns clears the flag, even with a non-zero remote exit.
            refused = false; r
        } catch (e: BackupRefused) {
            // Rethrown so callers still see the refusal; the flag only lets later readers tell it
            // apart from a transport failure.
            refused = true; throw e
        } catch (e: Exception) {
            // A transport failure is not a refusal, so it clears the flag too.
            refused = false; throw e
        }

    companion object {
        // Resolve the sealed file on the remote: BACKUPSERVER_DATA names the data
        // directory, `b` is its parent, and the file lives in `<b>/elberia`.
        // Paths are quoted so values with spaces don't word-split.
        private const val PREFIX =
            "set -e; " +
            "b=\$(dirname \"\${BACKUPSERVER_DATA:-/var/lib/backupsink/data}\"); " +
            "d=\"\$b/elberia\"; " +
            "umask 077; mkdir -p \"\$d\"; n=\"\$d/elberia-connector.sealed\"; "

        /**
         * Lowercase hex, 64 characters, the same form as the first field of `sha256sum`.
         */
        fun sha256(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }

    /**
     * On a first upload `[ -f "$n" ]` is false, but `set -e` does not abort on a failing command
     * left of `&&`, so the rename still runs.
     */
    override fun put(sealed: String): Boolean {
        val bytes = sealed.toByteArray(Charsets.UTF_8)
        // `h` is only hex digits, so it is put into the script unquoted.
        val h = sha256(bytes)
        // The remote script runs under `set -e`, so its exit is the verdict:
        // 0 = stored and verified, 3 = uploaded bytes failed the sha256 check
        // (and the staging file was dropped), anything else = another failure.
        val r = exec(
            PREFIX +
            "cat > \"\$n.new\"; " +
            "[ \"\$(sha256sum < \"\$n.new\" | cut -d' ' -f1)\" = $h ] || { rm -f \"\$n.new\"; exit 3; }; " +
            "[ -f \"\$n\" ] && cp -p \"\$n\" \"\$n.prev\"; " +
            "mv -f \"\$n.new\" \"\$n\"; sync; " + // flush the rename to disk
            "[ \"\$(sha256sum < \"\$n\" | cut -d' ' -f1)\" = $h ]",
            stdin = bytes,
        )
        // A final checksum mismatch exits 1 after the rename, with `.prev` holding the earlier
        // copy. Refusal and transport errors throw instead of returning false.
        return r.exit == 0
    }

    override fun get(): String? {
        // Current file; fall back to the retained previous copy.
        for (name in listOf("", ".prev")) {
            val r = exec(PREFIX + "cat \"\$n$name\"")
            // Trimmed, so a trailing newline neither fails `looksLike` nor reaches the caller.
            val t = r.text.trim()
            // A current file that reads but fails `looksLike` still falls back to `.prev`.
            // Exceptions from `exec` are not caught, so a refused or unreachable sink throws
            // instead of returning null.
            if (r.exit == 0 && ConnectorFile.looksLike(t)) return t
        }
        return null
    }
}
