/*
 * Declares an exception that carries only a caller-supplied message and no cause.
 */
package org.zalvotix.vault.core

class CertificateMismatch(msg: String) : Exception(msg)
