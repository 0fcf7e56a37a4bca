/*
 * Turns a 20-byte random key into a dashed 32-character string and back, seals and opens a data
 * key with AES-GCM under a key derived from it, and renders it as an HTML sheet, plain text or a
 * QR code PNG. 20 bytes are 160 bits, exactly 32 five-bit characters, so format and parse leave no
 * bits over. wrap and unwrap share wrapKey and WRAP_AAD, so a wrap opens only under the same
 * recovery key. qrPng puts QR_PREFIX in front of the key and parse strips it, so scanned text
 * parses as it is.
 */
package org.zalvotix.vault.core

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The recovery key — 160 random bits, written as 32 characters of a base32 alphabet without
 * I, O, 0 and 1, a dash every 4. Input is case insensitive and ignores dashes and whitespace.
 */
object Recovery {
    const val BYTES = 20

    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun make(): ByteArray = BwCrypto.random(BYTES)

    fun format(key: ByteArray): String {
        var bits = 0L; var n = 0
        val sb = StringBuilder()
        for (b in key) {
            // Each byte is shifted into the accumulator. The mask after the loop keeps only the n
            // unused low bits, so bits never holds more than 12 of them.
            bits = (bits shl 8) or (b.toLong() and 0xff); n += 8
            // For example, a first byte of 0xFF gives n=8 and emits (255 shr 3) and 31 = 31, which
            // is '9', leaving 3 bits.
            while (n >= 5) { sb.append(ALPHABET[((bits shr (n - 5)) and 0x1f).toInt()]); n -= 5 }
            bits = bits and ((1L shl n) - 1)
        }
        // The 32 characters become 8 groups of 4 joined by 7 dashes, 39 characters in all.
        return sb.toString().chunked(4).joinToString("-")
    }

    /** Null unless it is exactly a recovery key — 32 of the alphabet after normalising. */
    fun parse(text: String): ByteArray? {
        // The prefix is removed before uppercasing, so it is stripped only in its lowercase form.
        val s = text.trim().removePrefix(QR_PREFIX).uppercase()
        val clean = s.filter { it != '-' && !it.isWhitespace() }
        // Passing this check means exactly 160 bits, so out is filled exactly and i never passes
        // 19.
        if (clean.length != 32 || clean.any { it !in ALPHABET }) return null
        var bits = 0L; var n = 0
        val out = ByteArray(BYTES); var i = 0
        for (c in clean) {
            bits = (bits shl 5) or ALPHABET.indexOf(c).toLong(); n += 5
            // Every 8 collected bits become one byte, and the used bits are masked off as in
            // format.
            if (n >= 8) { out[i++] = ((bits shr (n - 8)) and 0xff).toByte(); n -= 8; bits = bits and ((1L shl n) - 1) }
        }
        return out
    }

    /** The AES key for the wrap: HMAC-SHA256 of the recovery key. */
    private fun wrapKey(key: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply {
            // The constant string is the HMAC key and the recovery key is the message. The 32-byte
            // result makes this AES-256.
            init(SecretKeySpec(
                "elberia-recovery-v1".toByteArray(), "HmacSHA256"))
        }.doFinal(key)

    private val WRAP_AAD = "LVREC1".toByteArray()

    /** Seals [dataKey] under the recovery key with AES-GCM, as base64 `iv.ciphertext`. */
    fun wrap(key: ByteArray, dataKey: ByteArray): String {
        // A fresh random 12-byte IV for each wrap keeps an IV from being reused under the same
        // derived key.
        val iv = BwCrypto.random(12)
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.ENCRYPT_MODE,
            javax.crypto.spec.SecretKeySpec(wrapKey(key), "AES"),
            javax.crypto.spec.GCMParameterSpec(128, iv))
        // unwrap must pass the same associated data, or doFinal fails its tag check.
        c.updateAAD(WRAP_AAD)
        return "${BwCrypto.b64(iv)}.${BwCrypto.b64(c.doFinal(dataKey))}"
    }

    fun unwrap(key: ByteArray, wrap: String): ByteArray {
        // p[0] is the IV and p[1] is the ciphertext with its 16-byte GCM tag. A wrong key or
        // altered text makes doFinal throw AEADBadTagException.
        val p = wrap.split('.')
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.DECRYPT_MODE,
            javax.crypto.spec.SecretKeySpec(wrapKey(key), "AES"),
            javax.crypto.spec.GCMParameterSpec(128, BwCrypto.unb64(p[0])))
        c.updateAAD(WRAP_AAD)
        return c.doFinal(BwCrypto.unb64(p[1]))
    }

    const val QR_PREFIX = "elberia-recovery:"

    /** The printable sheet — self-contained HTML: the readable string, the date, and the warning. */
    fun sheetHtml(formatted: String, made: String, autoPrint: Boolean = false): String {
        // Non-breaking hyphens stop the browser from breaking the key at its dashes.
        val fmt = formatted.replace("-", "&#8209;")
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<title>ElbeRia recovery key</title></head>" +
            "<body style=\"font-family:sans-serif;max-width:34em;margin:2em auto\">" +
            "<h1>ElbeRia recovery key</h1><p>Made on $made.</p>" +
            "<p style=\"font-family:monospace;font-size:1.6em;letter-spacing:.05em\">$fmt</p>" +
            "<p>If you forget your Keyring password, this key opens your ElbeRia Keyring " +
            "and lets you choose a new password.</p>" +
            "<p><b>Keep this somewhere safe, away from this computer.</b> Anyone who has it " +
            "and your Keyring file can open your Keyring. If you make a new recovery key, " +
            "this one stops working.</p>" +
            (if (autoPrint) "<script>window.print()</script>" else "") +
            "</body></html>"
    }

    /** The plain-text twin of the sheet, for the save path. */
    fun sheetText(formatted: String, made: String): String =
        "ElbeRia recovery key\n" +
        "Made on $made\n" +
        "\n" +
        "$formatted\n" +
        "\n" +
        "If you forget your Keyring password, this key opens your ElbeRia Keyring " +
        "and lets you choose a new password.\n" +
        "Keep this somewhere safe, away from this computer. Anyone who has it and your " +
        "Keyring file can open your Keyring.\n" +
        "If you make a new recovery key, this one stops working.\n"

    /**
     * The key, behind [QR_PREFIX], as a QR code PNG — each module a [scale]-pixel square,
     * dark modules black on white.
     */
    fun qrPng(formatted: String, scale: Int = 8): ByteArray {
        // A width and height of 0 let the writer choose the smallest matrix, with a 4-module quiet
        // zone and error correction level M.
        val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(
            QR_PREFIX + formatted, com.google.zxing.BarcodeFormat.QR_CODE, 0, 0,
            mapOf(com.google.zxing.EncodeHintType.ERROR_CORRECTION to
                com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M,
                com.google.zxing.EncodeHintType.MARGIN to 4))
        val w = matrix.width * scale; val h = matrix.height * scale
        val raw = java.io.ByteArrayOutputStream()
        for (y in 0 until h) {
            // Each PNG scanline starts with filter byte 0 (None), so a row is w+1 bytes.
            raw.write(0)
            for (x in 0 until w)
                // With scale 8, pixel (17,3) reads module (2,0). Dark modules become 0 (black) and
                // light ones 255.
                raw.write(if (matrix.get(x / scale, y / scale)) 0 else 255)
        }
        return png(w, h, raw.toByteArray())
    }

    /** Minimal PNG encoder — grayscale 8-bit, so no image library is needed. */
    private fun png(w: Int, h: Int, scanlines: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        // This is the fixed 8-byte PNG signature.
        out.write(byteArrayOf(137.toByte(), 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            // A chunk is its data length, then the type and data, then a CRC-32 over the type and
            // data.
            out.write(intBytes(data.size)); val td = type.toByteArray() + data
            out.write(td); val crc = java.util.zip.CRC32().apply { update(td) }
            out.write(intBytes(crc.value.toInt()))
        }
        // The fields are bit depth 8, colour type 0 (grayscale), and compression, filter and
        // interlace methods 0.
        chunk("IHDR", intBytes(w) + intBytes(h) + byteArrayOf(8, 0, 0, 0, 0))
        val z = java.io.ByteArrayOutputStream()
        val d = java.util.zip.Deflater(); d.setInput(scanlines); d.finish()
        val buf = ByteArray(8192)
        // The default Deflater writes the zlib stream that IDAT requires. The loop drains it until
        // finished.
        while (!d.finished()) z.write(buf, 0, d.deflate(buf))
        d.end()
        chunk("IDAT", z.toByteArray()); chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /**
     * The four bytes are big-endian, as PNG lengths, sizes and CRCs need.
     */
    private fun intBytes(v: Int) = byteArrayOf(
        (v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
}
