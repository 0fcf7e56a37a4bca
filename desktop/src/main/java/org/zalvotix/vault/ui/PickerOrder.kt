/*
 * Orders picker rows: TitleMatch.rank gives the logins that fit the window title and their order,
 * and WindowTitles.words turns the query into words, where an empty word list means no filter.
 * Both branches cap the result at max.
 */
package org.zalvotix.vault.ui

/** Decides what the picker shows and in what order. Pure, so it can be tested. */
object PickerOrder {

  /**
   * What to show, and in what order. Best match first, so a click lands where you think.
   *
   * With a query, every login whose name, username or sites contain all the typed words is
   * shown. Those that match the window title lead, in title-match order, then the rest by name
   * and username.
   *
   * Without one, the logins that match the window title are shown in their match order. If none
   * match, the whole vault is shown: favorites first, then by name and username.
   */
  fun rows(all: List<FillCandidate>, title: String, query: String, max: Int = 50): List<PickerRow> {
    val q = WindowTitles.words(query)
    val fitting = TitleMatch.rank(title, all)
    val fits = fitting.map { it.id }.toSet()

    if (q.isEmpty()) {
      // Title matches keep their rank order; favorites only matter when nothing matches the title.
      return if (fitting.isNotEmpty()) fitting.take(max).map { PickerRow(it, fits = true) }
      else all.sortedWith(compareBy({ !it.favorite }, { it.name.lowercase() }, { it.username.lowercase() }))
        .take(max).map { PickerRow(it, fits = false) }
    }

    val hits = all.filter { c ->
      val hay = "${c.name} ${c.username} ${c.sites.joinToString(" ")}".lowercase()
      // This is a substring test, so a typed "hub" matches a site github.com.
      q.all { hay.contains(it) }
    }
    // Among what you typed: the ones that fit the window first, then the rest by name.
    val pos = fitting.withIndex().associate { (i, c) -> c.id to i }
    // Hits with no rank get Int.MAX_VALUE and sort after ranked ones: ranks B=0 and A=1 give B,
    // then A, then the others by name.
    return hits.sortedWith(
      compareBy({ pos[it.id] ?: Int.MAX_VALUE }, { it.name.lowercase() }, { it.username.lowercase() }),
    ).take(max).map { PickerRow(it, it.id in fits) }
  }
}
