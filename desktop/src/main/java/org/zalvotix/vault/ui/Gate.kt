package org.zalvotix.vault.ui

/** Как ответить на запрос на действие. */
enum class Gate { ALLOW, ASK, REFUSED }
