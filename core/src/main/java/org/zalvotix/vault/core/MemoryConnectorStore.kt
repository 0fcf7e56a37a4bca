package org.zalvotix.vault.core

/** ConnectorStore en memoria. Los apartados se guardan por sello, uno por sello, ordenados al listar. */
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
