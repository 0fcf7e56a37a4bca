/*
 * Three purposes, each paired with a lowercase word for its name.
 */
package org.zalvotix.vault.core

enum class LockPurpose(val word: String) {
    INDEX("index"),
    ITEM("item"),
    ANSWER("answer"),
}
