/*
 * Verifies installed files against a sums list. intact() takes signed SHA-256 sums or, failing
 * those, dpkg MD5 sums, parses them into a path-to-hash map and compares each listed file's
 * digest. Hashes are cached in seen per path and reused while the stamp and algorithm match. Both
 * public methods are synchronized, so the cache sees one caller at a time.
 */
package org.zalvotix.vault.ui

import kotlin.text.Regex

/**
 * Checks that the program's files on disk still match their published sums.
 *
 * Signed sums are checked with SHA-256, the unsigned dpkg md5sums with MD5. A file is only
 * re-hashed when its stamp (as given by [ProgramFiles.stamp]) changed since it was last hashed.
 */
class ProgramProof(
  private val files: ProgramFiles,
  private val launcher: String = "bin/ZalvoTix",
  private val strip: String = "opt/zalvotix-desktop/",
) {
  /** [SIGNED]: signed sums are present (good or bad). [PACKAGE_DB]: no signed sums, but the
   *  dpkg md5sums are there. [NONE]: neither. */
  enum class Mode { SIGNED, PACKAGE_DB, NONE }

  /** Which kind of sums the check would rest on. Hashes nothing. */
  @Synchronized
  fun mode(): Mode = when (files.signedSums()) {
    is SignedSums.Good, SignedSums.Bad -> Mode.SIGNED
    // Bad still counts as SIGNED above, so dpkg sums are consulted only when signed sums are
    // absent.
    SignedSums.Absent -> if (files.dpkgMd5Sums() != null) Mode.PACKAGE_DB else Mode.NONE
  }

  /** One file as it was last hashed: its stamp then, the algorithm, and the resulting hash.
   *  Held in memory only. */
  private class Seen(val stamp: FileStamp, val algo: String, val hex: String)
  private val seen = HashMap<String, Seen>()

  /**
   * Is the program on disk still the program as it shipped?
   *
   * Every file in the sums must exist and hash to its listed value. Bad signed sums, missing
   * sums, or sums that do not list the launcher all refuse.
   */
  @Synchronized
  fun intact(): Boolean {
    val (algo, sums) = when (val s = files.signedSums()) {
      is SignedSums.Good -> "SHA-256" to parse(s.text)
      SignedSums.Bad -> return false
      // dpkg paths must start with strip, which is removed:
      // opt/zalvotix-desktop/bin/ZalvoTix becomes bin/ZalvoTix.
      SignedSums.Absent ->
        files.dpkgMd5Sums()?.let { "MD5" to parse(it, strip) } ?: return false
    }
    // Empty sums refuse rather than proving "nothing", which any bytes would pass.
    if (sums.isEmpty() || launcher !in sums) return false
    /**
     * Only signed sums need lib/app/ entries; dpkg sums pass without them.
     */
    if (algo == "SHA-256") {
      // Signed sums must also cover the files under lib/app/.
      if (!sums.keys.any { it.startsWith("lib/app/") }) return false
    }
    for ((p, want) in sums) {
      val stamp = files.stamp(p) ?: return false // a missing file refuses
      // Reuse also needs the same algorithm, since one path can be hashed under both MD5 and
      // SHA-256.
      val hex = seen[p]?.takeIf { it.stamp == stamp && it.algo == algo }?.hex
        ?: files.digest(p, algo)?.also { seen[p] = Seen(stamp, algo, it) }
        ?: return false
      if (!hex.equals(want, ignoreCase = true)) return false
    }
    return true
  }

  /** Reads "<hash>  <path>" lines, with or without a leading "./" on the path. [strip] is a
   *  prefix a path must carry and that is removed from it; when empty, paths are taken as they are. */
  private fun parse(text: String, strip: String = ""): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for (l in text.lines()) {
      // The hash is 32 to 64 hex digits, then a space and either a space or '*', then the path.
      val m = Regex("^([0-9a-fA-F]{32,64}) [ *](.+)$").find(l.trimEnd()) ?: continue
      val p = m.groupValues[2].removePrefix("./").let {
        if (strip.isEmpty()) it
        else if (it.startsWith(strip)) it.removePrefix(strip) else return@let null
      } ?: continue
      // Relative means RELATIVE: the root is not something a hostile sums file gets to move.
      if (p.isEmpty() || p.startsWith("/") || p.split("/").any { it == ".." }) continue
      // A repeated path keeps the hash from its last line.
      out[p] = m.groupValues[1]
    }
    return out
  }
}
