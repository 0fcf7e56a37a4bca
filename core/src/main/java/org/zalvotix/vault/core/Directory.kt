package org.zalvotix.vault.core

/** Where names and addresses of people are looked up: [find] a typed name, or [emails] to name. */
fun interface Directory {
    fun ask(find: String, emails: List<String>): DirectoryAnswer

    companion object {
        /** No directory: nothing is ever reached. */
        val NONE = Directory { _, _ -> DirectoryAnswer(false) }
    }
}
