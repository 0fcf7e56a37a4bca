package org.zalvotix.vault.core

/** The outcome of trying to reach a paired sync peer. */
sealed class SyncOutcome {
  /** The peer's vault was merged into the local copy. */
  object Merged : SyncOutcome()

  /** Syncing needs the main vault. */
  object NeedsMain : SyncOutcome()

  /** Nothing to merge. */
  object Same : SyncOutcome()

  /** No paired peer responded. */
  object Unreachable : SyncOutcome()

  /** A peer answered but refused the request. */
  object Refused : SyncOutcome()
}
