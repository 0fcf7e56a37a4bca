package org.zalvotix.vault.ui

object ServerOrder {
    fun parse(line: String?): List<String> =
        line?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    /**
     * The servers in the order you keep them. Servers you have not ranked yet
     * come after the ranked ones, in the order they were listed.
     */
    fun <T> sort(list: List<T>, order: List<String>, id: (T) -> String): List<T> {
        // If a name repeats in order, its last position wins.
        val at = order.withIndex().associate { (i, name) -> name to i }
        return list
            .withIndex()
            .sortedWith(compareBy({ at[id(it.value)] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
    }
}
