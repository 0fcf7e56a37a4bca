package org.zalvotix.vault.core

/**
 * Derives addresses and display names for vault members.
 */
object People {
    const val DOMAIN = "elberia.invalid"

    private val MEMBER = Regex("u_[0-9]{1,9}")

    /** Lowercases [who]; a bare name gets [DOMAIN] appended. */
    fun addressOf(who: String): String {
        val w = who.trim()
        return if ('@' in w) w.lowercase() else "${w.lowercase()}@$DOMAIN"
    }

    fun isMember(email: String) =
        email.substringAfter('@', "").equals(DOMAIN, ignoreCase = true) &&
            MEMBER.matches(email.substringBefore('@').lowercase())

    /** False for addresses under a reserved .invalid domain. */
    fun canGetMail(email: String) = !email.trim().lowercase().endsWith(".invalid")

    fun nameOf(email: String): String {
        if (isMember(email)) return "Member " + email.substringBefore('@').substringAfter('_')
        val local = email.substringBefore('@')
        val part  = local.split('.', '_', '-', '+').firstOrNull { it.isNotBlank() } ?: ""
        val name  = if (part.isEmpty()) part else part[0].titlecase() + part.substring(1)
        return name.ifEmpty { email }
    }

    /** "A and B", "A, B and C", "A, B and 3 more". */
    fun join(names: List<String>): String = when (names.size) {
        0 -> ""
        1 -> names[0]
        2 -> "${names[0]} and ${names[1]}"
        3 -> "${names[0]}, ${names[1]} and ${names[2]}"
        else -> "${names[0]}, ${names[1]} and ${names.size - 2} more"
    }
}
