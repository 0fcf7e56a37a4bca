package org.zalvotix.vault.core

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.security.MessageDigest
import java.util.Base64

/**
 * A file kept whole in the text of a note: a header with the file's name, size and SHA-256 fingerprint, how to
 * restore it, and the file itself between framing lines, as text or as base64. The whole note must fit MAX_NOTE
 * characters.
 */

class FileNote(val file: String, val size: Int, val text: String) {
    companion object {
        /** the largest note, in characters */
        const val MAX_NOTE = 7000

        const val BEGIN = "-----BEGIN FILE-----"
        const val END = "-----END FILE-----"

        /** the largest file a note can hold on top of the header and the framing lines */
        val MAX_BYTES: Int = 4950

        /** is this a plain text file's bytes? valid UTF-8, and no control character other than CR, LF or TAB. */
        fun isText(b: ByteArray): Boolean {
            val s = try {
                Charsets.UTF_8
                    .newDecoder().decode(ByteBuffer.wrap(b)).toString()
            } catch (_: CharacterCodingException) {
                return false
            }
            // DEL counts as a control character too, so text containing it is kept as base64.
            if (s.any { ((it < ' ') && it != '\n' && it != '\t' && it != '\r') || it == '\u007F' }) return false
            // a file that itself carries the framing lines could escape its note, so it is kept as base64 instead
            return !s.contains(BEGIN) && !s.contains(END)
        }

        /** a note for one file: a text file is kept as its text, a binary file as base64, MIME wrapped. null if the
         *  note would exceed the bound. */
        fun make(file: String, bytes: ByteArray): FileNote? {
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            val text = isText(bytes)
            val body = if (text) {
                // Only one trailing LF is dropped. For example "ab\n" (3 bytes) becomes the body
                // "ab", and parse adds the LF back because the size says 3.
                String(bytes, Charsets.UTF_8).removeSuffix("\n")
            } else {
                // The encoder breaks lines at 76 characters with LF alone, so parse can split the
                // note on "\n" and rejoin it.
                Base64.getMimeEncoder(76, "\n".toByteArray(Charsets.UTF_8))
                    .encodeToString(bytes)
            }
            val restore = if (text)
                "copy the lines between BEGIN and END into $file (add a line end at the end if the size is one more)"
            else
                "copy the lines between BEGIN and END into $file.b64, then: base64 -d $file.b64 > $file"
            val note = "ElbeRia file: $file\nSize: ${bytes.size} bytes\nSHA-256: $sha" +
                "\nKept as: ${if (text) "text" else "base64"}" +
                "\nTo restore: $restore, then check it with: sha256sum $file" +
                "\n$BEGIN\n$body\n$END"
            // The bound counts the whole note's characters, header included, not the file's bytes.
            return if (note.length > MAX_NOTE) null else FileNote(file, bytes.size, note)
        }

        /** take a kept note back apart into its file. null if text is not a note; a note that is a note and whose
         *  parts do not add up still parses: making it add up is the caller's judgment to take with Kept.matches. */
        fun parse(note: String): Kept? {
            val lines = note.split("\n")
            val head = lines.firstOrNull()?.takeIf { it.startsWith("ElbeRia file: ") } ?: return null
            val size = parseField(lines, "Size")?.removeSuffix(" bytes")?.trim()?.toIntOrNull() ?: return null
            // The hex may be in either case; matches() lowercases it before comparing.
            val sha = parseField(lines, "SHA-256")?.takeIf { it.matches(Regex("[0-9a-fA-F]{64}")) }
                ?: return null
            val kept = parseField(lines, "Kept as") ?: return null
            // The body runs from the first BEGIN line to the last END line.
            val b = lines.indexOf(BEGIN)
            val e = lines.lastIndexOf(END)
            if (b < 0 || e < b) return null
            val body = lines.subList(b + 1, e).joinToString("\n")
            val bytes = if (kept == "text") {
                // make() removed the trailing line end the file ended with: give back the one the size implies
                val t = body.toByteArray(Charsets.UTF_8)
                // This appends an LF byte (10), and only when the size is exactly one more.
                if (t.size + 1 == size) t + 10 else t
            } else if (kept == "base64") {
                // A damaged body throws instead of returning null, so callers must handle both.
                try { Base64.getMimeDecoder().decode(body) }
                catch (_: IllegalArgumentException) { throw IllegalArgumentException("The kept file's text is damaged.") }
            } else return null
            // Size and fingerprint are not checked here; Kept.matches does that.
            return Kept(head.removePrefix("ElbeRia file: "), size, sha, bytes)
        }

        private fun parseField(lines: List<String>, k: String): String? =
            lines.firstOrNull { it.startsWith("$k: ") }?.substringAfter(": ")?.trim()
    }

    /** a kept file as it reads itself back: the header and the bytes */
    class Kept(val file: String, val size: Int, val sha256: String, val bytes: ByteArray) {
        /** the size and the fingerprint both hold, checked together */
        fun matches(): Boolean {
            // The size is compared first, so a wrong length never reaches hashing.
            if (bytes.size != size) return false
            val actual = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            return actual == sha256.lowercase()
        }
    }
}
