package org.zalvotix.vault.core

/** ConnectorStore in memory. Asides are kept by stamp, one per stamp, sorted when listed. */
class MemoryConnectorStore(var text: String? = null) : ConnectorStore {
    private val kept = mutableListOf<Pair<String, String>>()
    override fun read(): String? = text
    override fun write(text: String) { this.text = text }
    /**
     * A repeated stamp replaces its earlier text, and the call always reports success.
     */
    override fun keepAside(stamp: String, text: String): Boolean { kept.removeAll { it.first == stamp }; kept.add(stamp to text); return true }
    /**
     * Stamps are ordered as strings.
     */
    override fun asides(): List<Pair<String, String>> = kept.sortedBy { it.first }
}
