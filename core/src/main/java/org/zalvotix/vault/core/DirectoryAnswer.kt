package org.zalvotix.vault.core

/**
 * A directory's answer. [reached] is false when it could not be asked, with [why] for the user;
 * [elsewhere] marks a failure another place might answer.
 */
class DirectoryAnswer(
    val reached: Boolean,
    val me: Who? = null,
    val found: Who? = null,
    val people: List<Who> = emptyList(),
    val why: String = "",
    val elsewhere: Boolean = false,
)
