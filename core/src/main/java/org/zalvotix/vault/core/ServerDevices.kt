package org.zalvotix.vault.core

import java.io.IOException
import java.security.MessageDigest
import java.util.Base64

/**
 * The devices that may connect to the point: the lines of its authorized_keys file.
 */
class ServerDevices(
    private val ssh: SshExec,
    private val names: DeviceNames = DeviceNames(),
) {
    /**
     * HOME is escaped so the remote shell expands it.
     */
    private val keyFile = "\${HOME}/.ssh/authorized_keys"

    /**
     * @param ownPublicLine our public key as "type base64"; its line is marked as this device.
     */
    fun list(ownPublicLine: String? = null): List<DeviceRow> {
        val r = ssh.run("cat $keyFile 2>/dev/null")
        // A failed cat with no output means no key file, so the list is empty.
        if (r.exit != 0 && r.text.isBlank()) return emptyList()
        val own = ownPublicLine?.let { blob(it) }
        return r.text.lines().mapNotNull { parse(it, own) }
    }

    /**
     * Removes the key via a copy and an atomic file swap; exactly one line goes, or nothing does.
     * Returns null on success, otherwise a reason a regular person can read.
     */
    fun remove(row: DeviceRow): String? {
        // Each ' becomes '\'' so the line stays within single quotes.
        val line = row.line.replace("'", "'\\''")
        // grep -vxF drops exact whole-line matches, and "|| true" keeps set -e going when none
        // remain. If zero or several lines go, the original file is left untouched.
        val cmd = "set -e; f=\"$keyFile\"; [ -f \"\$f\" ] || exit 4; n=\$(wc -l < \"\$f\"); " +
                "cp -p \"\$f\" \"\$f.lvbak\"; grep -vxF -- '$line' \"\$f\" > \"\$f.lvnew\" || true; " +
                "m=\$(wc -l < \"\$f.lvnew\"); if [ \"\$((n-m))\" -ne 1 ]; then rm -f \"\$f.lvnew\"; exit 5; fi; " +
                "chmod 600 \"\$f.lvnew\"; mv -f \"\$f.lvnew\" \"\$f\"; echo done"
        val r = try { ssh.run(cmd) } catch (_: IOException) {
            return "Couldn't reach the server. Nothing was removed."
        }
        return when {
            // Success needs exit 0 and "done", which prints only after mv.
            r.exit != 0 || !r.text.contains("done") ->
                if (r.exit == 5) "The key list is not what was expected, so nothing was removed."
                else if (r.exit == 4) "The server has no key list."
                else "The key was not removed. The list is as it was."
            else -> null
        }
    }

    private fun parse(raw: String, own: String?): DeviceRow? {
        val line = raw.trimEnd()
        if (line.isBlank() || line.trimStart().startsWith("#")) return null
        // Line: COMMAND? type base64 comment? Take the nearest key type and all after base64.
        val m = Regex("(?:^|\\s)(ssh-ed25519|ssh-rsa|ecdsa-sha2-nistp\\d+|sk-ssh-ed25519@openssh\\.com) ([A-Za-z0-9+/=]{20,})(?: (.*))?$")
            .find(line) ?: return null
        val base64 = m.groupValues[2]
        val comment = m.groupValues[3].trim()
        // Hash of the decoded key blob, unpadded Base64. A line with bad Base64 is skipped.
        val fp = "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(
                try { Base64.getDecoder().decode(base64) } catch (_: Exception) { return null }
            ))
        val saved = names.get(fp)
        // zalvotix/elberia-<hyphenated-name>-<suffix>: the device name from the key's comment.
        val fromKey = Regex("^(?:libreportal|librevault|elberia)-(.+)-[0-9A-Za-z_-]{3,8}$").find(comment.substringBefore(' '))
            ?.groupValues?.get(1)?.split('-')
            ?.joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
        // A saved name wins over the name from the key.
        return DeviceRow(line, comment, fp, saved ?: fromKey, own != null && own == base64)
    }

    /**
     * The second space-separated field; null if there is none.
     */
    private fun blob(pub: String): String? = pub.trim().split(' ').getOrNull(1)
}
