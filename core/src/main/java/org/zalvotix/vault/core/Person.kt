package org.zalvotix.vault.core

/** A member of a vault. */
data class Person(
    val memberId:  String,
    val userId:    String,
    val email:     String,
    val status:    Int,
    val type:      Int,
    val folders:   List<String>,
    val name:      String = People.nameOf(email),
) {
    /** True for types 0 and 1. */
    val isRunner get() = type == 0 || type == 1
    /** True while the status is 1. */
    val needsCheck get() = status == 1
}
