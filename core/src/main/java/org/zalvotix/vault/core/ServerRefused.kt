package org.zalvotix.vault.core

/**
 * Отказ самого сервера: code — HTTP-код, message — текст ответа.
 */
class ServerRefused(val code: Int, msg: String) : Exception(msg) {
    /** Сервер держит кошелёк только для чтения: ответ 403 с "readOnly":true. */
    val readOnly: Boolean get() = code == 403 && (message ?: "").replace(" ", "").contains("\"readOnly\":true")
}
