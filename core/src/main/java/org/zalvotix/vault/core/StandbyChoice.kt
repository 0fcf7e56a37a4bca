package org.zalvotix.vault.core

/**
 * Orders probed standby copies. Preference is by committed revision with a
 * WINDOW, not by raw greatest: the first listed remote that has a revision
 * leads, unless another remote is NEWER than it by more than
 * [PREFER_NEWER_MS], in which case that newest one leads. Every other usable
 * remote follows in its listed order.
 */
object StandbyChoice {
  /** How much NEWER a remote must be (committed-revision ms) to outrank the
   *  list's first revisioned choice. */
  const val PREFER_NEWER_MS = 15 * 60_000L

  /** Probed remotes in final order: the lead first, then the rest as listed.
   *  An Unusable remote is kept with no status; other results are dropped. */
  fun order(probed: List<Pair<CopyEndpoint, CopyStatusResult>>):
    List<Pair<CopyEndpoint, CopyStatus?>> {
    val usable: List<Pair<CopyEndpoint, CopyStatus?>> = probed.mapNotNull { (ep, r) ->
      when (r) {
        is CopyStatusResult.Ok -> ep to r.status
        is CopyStatusResult.Unusable -> ep to null // no revision
        else -> null // any other result → skip
      }
    }
    // If no remote has a revision, every usable remote is returned in listed order.
    val first = usable.firstOrNull { it.second != null } ?: return usable
    // A revisioned entry exists here, so a newest one is always found. On equal revisions
    // maxByOrNull keeps the earliest listed.
    val newest = usable.filter { it.second != null }.maxByOrNull { it.second!!.revision }!!
    // With first at 0 and newest at 900_001 ms, newest leads; a gap of exactly 900_000 keeps
    // first.
    val lead = if (newest.second!!.revision - first.second!!.revision > PREFER_NEWER_MS) newest else first
    // The identity check removes only the lead pair itself.
    return listOf(lead) + usable.filter { it !== lead }
  }
}
