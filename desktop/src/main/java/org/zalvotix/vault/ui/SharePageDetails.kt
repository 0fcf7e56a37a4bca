package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.vault.core.Person
import org.zalvotix.vault.core.Share
import org.zalvotix.vault.core.SharedFolder

/**
 * The ids of the share, its members (for the runner only) and its folders,
 * shown inside the Advanced section.
 */
internal class SharePageDetails(
    private val sh: Share,
    private val people: List<Person>,
    private val folders: List<SharedFolder>,
) {
    @Composable
    fun ColumnScope.Content() {
        Advanced {
            Small("Share id: ${sh.id}")
            // Member names, emails and member ids appear only for the runner; others see just the
            // share and folder ids.
            if (sh.runByMe) people.forEach { p -> Small("${p.name}: ${p.email} · member ${p.memberId}") }
            folders.forEach { f -> Small("${f.name}: ${f.id}") }
        }
    }
}
