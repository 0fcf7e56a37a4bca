package org.zalvotix.vault.core

/** Общий доступ через точку. */
data class Share(val id: String, val runnerName: String, val runByMe: Boolean, val status: Int) {
    /** Статус ниже 2: доступ ещё ожидает ответа. */
    val waiting get() = status < 2
}
