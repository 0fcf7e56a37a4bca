/*
 * Keeps the field names of card, identity and SSH key items, which of those names hold secrets,
 * and a display label for each name. A caller gets a kind's names from of and shows each one with
 * label.
 */
package org.zalvotix.vault.core

/**
 * Field names of the structured item kinds and their display labels.
 */
object ItemFields {

    /**
     * The names in SECRET must match the names used here and in IDENTITY, or a secret field would
     * go unmarked.
     */
    val CARD = listOf("cardholderName", "brand", "number", "expMonth",
        "expYear", "code")

    val IDENTITY = listOf("title", "firstName", "middleName", "lastName",
        "username", "company", "ssn", "passportNumber", "licenseNumber",
        "email", "phone", "address1", "address2", "address3",
        "city", "state", "postalCode", "country")

    val SSH = listOf("publicKey", "keyFingerprint")

    /** Fields whose value is a secret: the card number and security code,
     *  the national insurance number and the identity document numbers. */
    val SECRET = setOf("number", "code", "ssn", "passportNumber",
        "licenseNumber")

    /**
     * Any name not matched comes back as it is, so "notes" is shown as "notes" and a new field
     * never fails to show.
     */
    fun label(f: String): String = when (f) {
        "cardholderName" -> "Name on card"
        "brand" -> "Brand"
        "number" -> "Card number"
        "expMonth" -> "Expiry month"
        "expYear" -> "Expiry year"
        "code" -> "Security code"
        "title" -> "Title"
        "firstName" -> "First name"
        "middleName" -> "Middle name"
        "lastName" -> "Last name"
        "username" -> "Username"
        "company" -> "Company"
        "ssn" -> "National insurance or social security number"
        "passportNumber" -> "Passport number"
        "licenseNumber" -> "Licence number"
        "email" -> "Email"
        "phone" -> "Phone"
        "address1" -> "Address line 1"
        "address2" -> "Address line 2"
        "address3" -> "Address line 3"
        "city" -> "Town or city"
        "state" -> "County or state"
        "postalCode" -> "Postcode"
        "country" -> "Country"
        "publicKey" -> "Public key"
        "keyFingerprint" -> "Fingerprint"
        else -> f
    }

    /**
     * Returns the shared list itself; any kind outside these three gets an empty list, so it has
     * no structured fields.
     */
    fun of(k: Kind): List<String> = when (k) {
        Kind.CARD -> CARD
        Kind.IDENTITY -> IDENTITY
        Kind.SSH_KEY -> SSH
        else -> emptyList()
    }
}
