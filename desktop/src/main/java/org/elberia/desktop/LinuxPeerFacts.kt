package org.elberia.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.zalvotix.vault.ui.OwnApp
import org.zalvotix.vault.ui.PeerFacts
import org.zalvotix.vault.ui.ProgramProof

/**
 * `PeerFacts` → live `/proc` facts. A failure to read a fact → null/false
 * ("could not confirm"), not an exception.
 */
object LinuxPeerFacts : PeerFacts {

    private val proof = ProgramProof(LinuxProgramFiles())

    /** One [ProgramProof] per package, keyed by package name. */
    private val proofs = ConcurrentHashMap<String, ProgramProof>()

    override fun programIntact(): Boolean = proof.intact()

    override fun programIntact(app: OwnApp): Boolean =
        if (app.pcPackage == "zalvotix-desktop") programIntact() else run {
            // Another package is checked only if its name is a valid deb package name
            // and its root lies under /opt/; otherwise it is refused.
            if (!app.pcPackage.matches(DEB)) return@run false
            val root = app.pcRoot
            if (!root.startsWith("/opt/")) return@run false
            // There is one proof per package name. The first root and launcher seen for a package
            // stay in use for every later call with that package.
            proofs.getOrPut(app.pcPackage) {
                ProgramProof(
                    LinuxProgramFiles(Path.of(root), Path.of("/var/lib/dpkg/info/${app.pcPackage}.md5sums")),
                    app.pcLauncher,
                    root.removePrefix("/") + '/',
                )
            }.intact()
        }

    override fun cmdline(pid: Int): List<String>? = runCatching {
        // The arguments are NUL-terminated, so the final empty piece is dropped. An empty file
        // gives null.
        File("/proc/$pid/cmdline").readBytes().toString(Charsets.UTF_8)
            .split('\u0000').let { if (it.lastOrNull() == "") it.dropLast(1) else it }.takeIf { it.isNotEmpty() }
    }.getOrNull()

    fun proofMode(): ProgramProof.Mode = proof.mode()

    override fun deletedExeRootOwned(pid: Int): Boolean = runCatching {
        val a = Files.readAttributes(Path.of("/proc/$pid/exe"), "unix:uid,mode")
        val mode = a["mode"] as Int
        val uid = a["uid"] as Int
        // The mask 0b010010 holds the group-write and other-write bits, and 0b1000000 is
        // owner-execute. The attributes come from the file the exe link points to, not from the
        // link itself.
        uid == 0 && mode and 0b010010 == 0 && mode and 0b1000000 != 0
    }.getOrDefault(false)

    // /proc/<pid>/stat: the second field is '(comm)', and '(' and ')' can also occur inside comm;
    // so the fields are counted from after the LAST ')'.
    override fun startTime(pid: Int): Long? = runCatching {
        // After the last ')', the state field (field 3) is index 0, so index 19 is field 22, the
        // start time.
        File("/proc/$pid/stat").readText().substringAfterLast(')').trim().split(' ')[19].toLong()
    }.getOrNull()

    override fun exe(pid: Int): String? = runCatching {
        Files.readSymbolicLink(Path.of("/proc/$pid/exe")).toString()
    }.getOrNull()

    override fun rootOwnedOutOfReach(path: String): Boolean = runCatching {
        var p = Path.of(path).toRealPath()
        while (p != null) {
            // The real path and each parent up to "/" must be owned by root with no group or other
            // write. A missing path gives false.
            if (Files.getAttribute(p, "unix:uid", LinkOption.NOFOLLOW_LINKS) as Int != 0) return@runCatching false
            val perms = Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS)
            if (PosixFilePermission.GROUP_WRITE in perms || PosixFilePermission.OTHERS_WRITE in perms) return@runCatching false
            p = p.parent
        }
        true
    }.getOrDefault(false)

    override fun tracerPid(pid: Int): Int? = runCatching {
        File("/proc/$pid/status").readLines()
            .firstOrNull { it.startsWith("TracerPid:") }?.substringAfter(':')?.trim()?.toInt()
    }.getOrNull()

    override fun uid(pid: Int): Int? = runCatching {
        Files.getAttribute(Path.of("/proc/$pid"), "unix:uid") as Int
    }.getOrNull()

    /** /proc/<pid>/environ — only the variable names, without their values. */
    override fun envNames(pid: Int): Set<String>? = runCatching {
        // ISO-8859-1 maps every byte to a character, so bytes that are not valid UTF-8 cannot make
        // decoding fail.
        File("/proc/$pid/environ").readBytes().toString(Charsets.ISO_8859_1)
            .split('\u0000').filter { it.isNotEmpty() }
            .map { it.substringBefore('=') }.toSet()
    }.getOrNull()

    // dpkg -S prints "package1, package2: path". If dpkg has not finished within 5 s,
    // the process is killed and the answer is "could not confirm".
    override fun packageOf(path: String): String? = runCatching {
        val real = Path.of(path).toRealPath().toString()
        val p = ProcessBuilder("dpkg", "-S", real).redirectErrorStream(false).start()
        // The output is read before waitFor, so a full pipe cannot stall the process.
        val owned = p.inputStream.readBytes().toString(Charsets.UTF_8)
        if (!p.waitFor(5, TimeUnit.SECONDS)) { p.destroyForcibly(); null }
        else owned.lines()
            .firstOrNull { it.substringAfter(": ", "").trim() == real }
            ?.substringBefore(':')?.split(',')?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }
    }.getOrNull()

    // Streaming sha-256: the file is never loaded into memory whole.
    override fun sha256(path: String): String? = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(Path.of(path).toRealPath()).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // The result is 64 lowercase hex characters.
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    // File stamp (inode|size|ctime): a rename/replace gives a new inode, and a change to
    // the content or the metadata moves ctime. Metadata only, not the content.
    private fun stampOf(real: String): String? = runCatching {
        val a = Files.readAttributes(Path.of(real), "unix:ino,size,ctime", LinkOption.NOFOLLOW_LINKS)
        "${a["ino"]}|${a["size"]}|${a["ctime"]}"
    }.getOrNull()

    private val ownedYes = ConcurrentHashMap<String, String>()

    // A positive `dpkg -S` answer is cached under the file's stamp, so dpkg is not called
    // again for an unchanged file.
    override fun ownedByPackage(path: String, pkg: String): Boolean = runCatching {
        val real = Path.of(path).toRealPath().toString()
        val stamp = stampOf(real)
        // The cache key is package plus real path, and a hit needs the current stamp to match.
        // With no stamp, dpkg is asked every time. A negative answer is never cached.
        if (stamp != null && ownedYes["$pkg|$real"] == stamp) return@runCatching true
        val yes = ownedByPackageAsk(real, pkg)
        // Cached only if the file did not change while dpkg was being asked.
        if (yes && stamp != null && stampOf(real) == stamp) ownedYes["$pkg|$real"] = stamp
        yes
    }.getOrDefault(false)

    private fun ownedByPackageAsk(real: String, pkg: String): Boolean = runCatching {
        val p = ProcessBuilder("dpkg", "-S", real).redirectErrorStream(false).start()
        // Same rule as in packageOf: the output is read before waitFor.
        val owned = p.inputStream.readBytes().toString(Charsets.UTF_8)
        if (!p.waitFor(5, TimeUnit.SECONDS)) { p.destroyForcibly(); false }
        else owned.lines().any { l -> l.substringBefore(':').split(',').map { it.trim() }.contains(pkg) && l.substringAfter(": ").trim() == real }
    }.getOrDefault(false)

    private val DEB = Regex("[a-z0-9][a-z0-9+.-]*")
}
