/*
 * Supplies ProgramProof's inputs; a null stamp or digest makes intact() refuse, and a null
 * dpkgMd5Sums counts as absent.
 */
package org.zalvotix.vault.ui

/** What the proof reads. [stamp] is the cheap check of a file; [digest] is only asked for when
 *  the stamp changed since the file was last hashed. Paths are relative to the manifest's root. */
interface ProgramFiles {
  fun signedSums(): SignedSums
  fun dpkgMd5Sums(): String?
  fun stamp(relPath: String): FileStamp?
  fun digest(relPath: String, algo: String): String?
}
