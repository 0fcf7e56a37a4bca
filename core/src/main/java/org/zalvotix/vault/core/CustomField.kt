package org.zalvotix.vault.core

/**
 * A custom field of an item: its name, value and numeric type.
 */
data class CustomField(val name: String, val value: String, val type: Int = 0)
