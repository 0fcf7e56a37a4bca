package org.zalvotix.vault.core

/** Where the connector file text is read from and written to. */
interface ConnectorStore {
    /**
     * An implementation may return null instead of text.
     */
    fun read(): String?

    fun write(text: String)

    /** Keeps a copy of `text` under `stamp`; returns whether it was kept. Nothing is kept by default. */
    fun keepAside(stamp: String, text: String): Boolean = false

    /** The copies kept aside as (stamp, text) pairs; none by default. */
    fun asides(): List<Pair<String, String>> = emptyList()
}
