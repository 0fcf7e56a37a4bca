package org.zalvotix.vault.core

/** A LibreBackup pairing link: its https [origin], one-time [code], the pinned [certSha256] and the box's [name]. */
class BackupLink(val origin: String, val code: String, val certSha256: String, val name: String)
