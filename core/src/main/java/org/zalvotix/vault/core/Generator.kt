/*
 * Produces random passwords from character classes or from the WORDS list, taking every random
 * index from below, which turns four bytes from BwCrypto.random into an unbiased integer.
 * characters fills the result from the joined classes, then plants one character of each chosen
 * class at a distinct position. words joins the picked words with the separator and can append a
 * number from 0 to 99.
 */
package org.zalvotix.vault.core

object Generator {

    fun characters(
        length: Int,
        upper: Boolean = true,
        lower: Boolean = true,
        digits: Boolean = true,
        symbols: Boolean = false,
    ): String {
        // With every class switched off the list would be empty, so lowercase alone is used
        // instead.
        val classes = listOfNotNull(
            if (lower) LOWER else null,
            if (upper) UPPER else null,
            if (digits) DIGITS else null,
            if (symbols) SYMBOLS else null,
        ).ifEmpty { listOf(LOWER) }

        // Allows one slot per class and at most 128, so asking for 2 with all four classes gives
        // 4.
        val n = length.coerceIn(classes.size, 128)
        val alphabet = classes.joinToString("")
        val out = CharArray(n) { alphabet[below(alphabet.length)] }
        val positions = (0 until n).toMutableList()
        // Each class overwrites a position removed from the pool, so no two classes share a slot
        // and every class appears at least once.
        for (klass in classes) {
            val at = positions.removeAt(below(positions.size))
            out[at] = klass[below(klass.length)]
        }
        return String(out)
    }

    fun words(
        count: Int,
        separator: String = "-",
        capitals: Boolean = false,
        number: Boolean = false,
    ): String {
        // The word count is held to 2 through 12, and the same word can be picked more than once.
        val picked = (1..count.coerceIn(2, 12)).map {
            var w = WORDS[below(WORDS.size)]
            if (capitals) {
                w = w.replaceFirstChar { it.uppercase() }
            }
            w
        }
        val base = picked.joinToString(separator)
        return if (number) base + separator + below(100) else base
    }

    private fun below(n: Int): Int {
        while (true) {
            val b = BwCrypto.random(4)
            val r = ((b[0].toInt() and 0x7F) shl 24) or
                    ((b[1].toInt() and 0xFF) shl 16) or
                    ((b[2].toInt() and 0xFF) shl 8) or
                    (b[3].toInt() and 0xFF)
            // r is a non-negative 31-bit value, and rejecting anything at or above the largest
            // multiple of n removes modulo bias, so n = 10 gives a limit of 2147483640. n must be
            // positive, because zero makes % throw.
            val limit = Int.MAX_VALUE - (Int.MAX_VALUE % n)
            if (r < limit) return r % n
        }
    }

    private const val LOWER = "abcdefghijkmnopqrstuvwxyz"
    private const val UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ"
    private const val DIGITS = "23456789"
    private const val SYMBOLS = "!@#$%^&*-_+=?"

    val WORDS = ("acorn amber anchor apple arrow aspen atlas autumn " +
            "badge baker banjo basil beacon berry birch bison blossom bonfire " +
            "breeze bridge brook cabin cactus candle canyon carpet castle cedar " +
            "cherry cliff clover cobalt comet copper coral cotton cradle crystal " +
            "daisy delta desert dolphin dragon dune eagle ember falcon feather " +
            "fern fiddle field flame forest fossil fox galaxy garden garnet " +
            "ginger glacier granite harbor hazel heron hickory honey horizon " +
            "island ivory jade jasmine jungle kettle lantern lark lemon lilac " +
            "linen lotus lunar maple marble meadow meteor mist mosaic mountain " +
            "nectar nutmeg oasis ocean olive onyx orchard otter paddle pebble " +
            "pepper pine planet plum pond poppy prairie quartz quill rabbit " +
            "raven reef ribbon river robin saddle saffron sage sailor salmon " +
            "sandal sierra silver sparrow spruce summit sunset swallow thistle " +
            "thunder timber topaz tulip tundra velvet violet walnut willow " +
            "winter wren yarrow zephyr").split(' ')
}
