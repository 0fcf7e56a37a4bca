package org.zalvotix.vault.core

/** The pieces of an HTTP client the vault needs. */
interface Http {
    /**
     * One call per request; the body and headers are optional.
     */
    fun request(
        method: String,
        url: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        form: Boolean = false,
    ): Reply
}
