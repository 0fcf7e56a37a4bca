package org.elberia.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.text.Charsets
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.server.Minisign
import org.zalvotix.vault.ui.FileStamp
import org.zalvotix.vault.ui.ProgramFiles
import org.zalvotix.vault.ui.SignedSums

// Runtime check that the installed build really is the signed one.
class LinuxProgramFiles(
    private val root: Path = Path.of("/opt/zalvotix-desktop"),
    private val dpkgMd5: Path = Path.of("/var/lib/dpkg/info/zalvotix-desktop.md5sums")
) : ProgramFiles {

    private fun inside(rel: String): Path? {
        val p = root.resolve(rel).normalize()
        // normalize() must run before startsWith, or "a/../../x" would still begin with root.
        // Path.startsWith compares whole name elements, so a sibling like
        // "/opt/zalvotix-desktop-x" is refused.
        return p.takeIf { it.startsWith(root) }  // refuse ../ escapes
    }

    // Verify SHA256SUMS against its .minisig signature; a missing list is Absent,
    // a missing or failing signature is Bad.
    override fun signedSums(): SignedSums {
        val sums = inside("lib/app/SHA256SUMS")?.takeIf { Files.isRegularFile(it) }
            ?: return SignedSums.Absent
        val sig = inside("lib/app/SHA256SUMS.minisig")?.takeIf { Files.isRegularFile(it) }
            ?: return SignedSums.Bad
        // A read error or a throwing verify yields Bad, never Absent.
        return runCatching {
            val msg = Files.readAllBytes(sums)
            val sigText = Files.readString(sig)
            // The signature is checked over the raw bytes. Text is decoded only afterwards, so
            // Good carries exactly what was signed.
            if (Minisign.verify(JvmCrypto, msg, sigText) is Minisign.Result.Good)
                SignedSums.Good(msg.toString(Charsets.UTF_8))
            else SignedSums.Bad
        }.getOrDefault(SignedSums.Bad)
    }

    override fun dpkgMd5Sums(): String? = runCatching { Files.readString(dpkgMd5) }.getOrNull()

    override fun stamp(relPath: String): FileStamp? = runCatching {
        val p = inside(relPath) ?: return null
        // On a platform without the "unix" attribute view this throws, and stamp returns null.
        val a = Files.readAttributes(p, "unix:size,lastModifiedTime,ino")
        FileStamp(
            a["size"] as Long,
            (a["lastModifiedTime"] as java.nio.file.attribute.FileTime).toMillis(),
            (a["ino"] as Number).toLong()
        )
    }.getOrNull()

    override fun digest(relPath: String, algo: String): String? = runCatching {
        // An unknown algorithm name throws here, and digest returns null.
        val md = MessageDigest.getInstance(algo)
        Files.newInputStream(inside(relPath) ?: return null).use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, including negative bytes: -1 gives "ff".
        // SHA-256 therefore yields 64 characters.
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()
}
