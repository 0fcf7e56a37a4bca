package org.zalvotix.vault.core

/** A pairing request lodged by a device, waiting to be approved or rejected. */
class JoinRequest(
    val ticket: String,
    val deviceId: String,
    val name: String,
    val code: String,
    val address: String?,
    val port: Int,
    /** When the request was made. */
    val madeAt: Long,
)
