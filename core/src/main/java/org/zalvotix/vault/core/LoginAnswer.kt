/*
 * Holds an access token, a wrapped key and Kdf settings together.
 */
package org.zalvotix.vault.core

class LoginAnswer(
    val accessToken: String,
    val wrappedKey: String,
    val kdf: Kdf,
)
