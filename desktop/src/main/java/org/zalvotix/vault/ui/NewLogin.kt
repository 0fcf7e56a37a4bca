/*
 * Holds a login to save; name defaults to SaveRules.nameFor(site).
 */
package org.zalvotix.vault.ui

class NewLogin(val site: String, val username: String, val password: String, val name: String = SaveRules.nameFor(site))
