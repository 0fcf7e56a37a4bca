package org.zalvotix.vault.ui

/** Trims [s] and returns it if it is no longer than [max] and holds no control character;
 *  otherwise null. */
fun cleanField(s: String?, max: Int): String? = s?.trim()?.takeIf {
    // Length is counted after trimming, in UTF-16 chars; only C0 controls and DEL are refused.
    it.length <= max && it.none { c -> c.code < 0x20 || c.code == 0x7F }
}
