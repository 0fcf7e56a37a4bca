package org.zalvotix.vault.core

/** The operations the service accepts. */
object KeptOp {
    /**
     * These strings are passed as the op argument of KeptCarrier.call.
     */
    const val GET = "get"
    const val PUT = "put"
    const val DELETE = "delete"
    const val PREV = "prev"
}
