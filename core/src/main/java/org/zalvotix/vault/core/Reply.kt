package org.zalvotix.vault.core

/** A reply from the server: status code and body. */
class Reply(val code: Int, val body: String) {
    /**
     * Any 2xx status counts, for example 204 with an empty body.
     */
    val ok: Boolean get() = code in 200..299
}
