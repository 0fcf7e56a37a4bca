package org.zalvotix.vault.ui

import org.zalvotix.vault.core.AgentKey
import org.zalvotix.vault.core.AgentKeys
import org.zalvotix.vault.core.AgentPort
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/**
 * How the SSH agent asks for permission to use a key. A key can be
 * allowed once or for 10 minutes at a time, or denied.
 */
class AgentAccess(
    /** Read fresh every time; null means there are no items to read. */
    private val items: () -> List<VaultItem>?,
    /** Asks the user a question (title, text) and returns the answer. */
    private val ask: (String, String) -> CliAnswer?,
    private val grants: CliGrants,
    /** Receives a line for every SSH key use. Does nothing by default. */
    private val audit: (String) -> Unit = {},
) : AgentPort {

    /** Every personal SSH key marked for the agent (`lv-agent` = "1").
     *  An item whose secret does not parse as a key is skipped. */
    override fun keys(): List<AgentKey> =
        items()
            ?.filter { it.kind == Kind.SSH_KEY && it.orgId.isEmpty() && it.sys["lv-agent"] == "1" }
            ?.mapNotNull { item ->
                runCatching { AgentKey(item.id, item.name, AgentKeys.parse(item.secret)) }.getOrNull()
            }
            // No items: forget every grant and offer no keys.
            ?: emptyList<AgentKey>().also { grants.clear() }

    /**
     * Permission to use `key` for a sign-in as `user` (blank when the
     * agent cannot say), requested by `who`. A key still granted for
     * ten minutes is allowed without asking; otherwise the user is
     * asked, and any answer but DENY (or no answer) allows it. Every allowed use is
     * audited.
     */
    override fun allow(key: AgentKey, user: String, who: String): Boolean =
        when {
            // A live ten-minute grant skips the question; the use is still audited and marked as
            // covered by that grant.
            grants.keyAllowed(key.id) -> true.also {
                audit("Used the SSH key \"${key.name}\"${if (user.isEmpty()) "" else " as $user"} (allowed for 10 minutes)")
            }
            else -> ask(
                "Use the SSH key \"${key.name}\"?",
                "$who wants to sign in${if (user.isEmpty()) "" else " as $user"} with it. The key stays in ElbeRia.",
            ).let { answer ->
                if (answer == CliAnswer.TEN_MINUTES) grants.grantKey(key.id)
                // DENY or no answer refuses: every other answer allows this use, and
                // TEN_MINUTES also records a grant first.
                answer != null && answer != CliAnswer.DENY
            }.also { if (it) audit("Used the SSH key \"${key.name}\"${if (user.isEmpty()) "" else " as $user"}") }
        }
}
