/*
 * Builds and parses machine pairing links. text URL-encodes the server, adds the pin only when
 * present, and appends the code unchanged. parse reverses this, keeping only an http(s) host-like
 * server, an optional 64-hex pin and a code of a fixed pattern, and returns null rather than
 * throwing on any mismatch.
 */
package org.zalvotix.vault.core

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * A pairing link: elberia://machine?u=<server>&p=<pin>&c=<code>.
 * It is held to a fixed shape before anything is taken from it.
 */
class MachinePairLink(val server: String, val pin: String?, val code: String) {
    fun text(): String {
        val u = URLEncoder.encode(server, "UTF-8")
        val tail = pin?.let { "&p=$it" } ?: ""
        return "elberia://machine?u=%s%s&c=%s".format(u, tail, code)
    }

    companion object {
        fun parse(text: String): MachinePairLink? {
            val t = text.trim()
            if (!t.startsWith("elberia://machine?")) return null
            val q = try {
                // Pieces without '=' are dropped, and a repeated key keeps its last value because
                // associate overwrites earlier ones.
                t.substringAfter('?').split('&').filter { '=' in it }.associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
            } catch (e: IllegalArgumentException) {
                return null
            }
            val u = q["u"]?.trimEnd('/') ?: return null
            // Shape only: a malformed url is rejected here.
            if (!Regex("""^https?://[A-Za-z0-9.\-:\[\]]{1,262}$""").matches(u)) return null
            // Colons are stripped and case lowered, so a colon-separated uppercase pin is
            // accepted; an empty p counts as no pin.
            val pin = q["p"]?.replace(":", "")?.lowercase()?.ifEmpty { null }
            if (pin != null && !Regex("[0-9a-f]{64}").matches(pin)) return null
            // Upper-casing first lets "lvm-abcd1234" pass as "LVM-ABCD1234".
            val code = q["c"]?.trim()?.uppercase() ?: return null
            if (!Regex("""^LVM-[A-Z0-9]{8,16}$""").matches(code)) return null
            return MachinePairLink(u, pin, code)
        }
    }
}
