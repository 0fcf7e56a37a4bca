package org.zalvotix.vault.ui

import org.zalvotix.admin.web.WebMatch

/** Запись, которой можно заполнить форму. */
class FillCandidate(
    val id: String,
    val name: String,
    val username: String,
    val sites: List<String>,
    val favorite: Boolean = false,
) {
    /** Хост первой ссылки, где он находится, а иначе — первый сайт как есть. */
    val siteLine: String get() = sites.firstNotNullOfOrNull { WebMatch.hostOf(it)?.removePrefix("www.") }
        ?: sites.firstOrNull().orEmpty().removePrefix("androidapp://")
}
