/*
 * Holds a kind, subject and task; same matches on kind and subject only, ignoring task.
 */
package org.zalvotix.vault.ui

class GateItem(
    val kind: String,
    val subject: String,
    val task: String,
) {
    fun same(kind: String, subject: String): Boolean = this.kind == kind && this.subject == subject
}
