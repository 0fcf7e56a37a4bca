package org.zalvotix.vault.core

/**
 * One paired sync peer.
 */
class SyncPeer(
  val id: String,
  val name: String,
  val secret: String,
  val address: String?,
  val port: Int,
) {
  /**
   * Only the name is printed, so logging a peer never includes its secret.
   */
  override fun toString(): String = "SyncPeer($name)" // never the secret
}
