package org.zalvotix.vault.ui

/**
 * A backup place offered by a pairing: where it answers (`link`) and
 * what it is called (`name`).
 */
class BackupOffer(
    val link: String?,
    val name: String,
    /** Where the offer comes from, if known. */
    val source: String? = null,
    /** The name of the device holding the backup, if it has one. */
    val deviceName: String? = null,
)
