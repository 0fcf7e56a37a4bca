package org.zalvotix.vault.ui

/** Who holds the other end of the socket. [genuine] is false unless the
 * caller was verified. */
class Caller(val auto: Boolean, val pid: Int, val exe: String,
             val genuine: Boolean = false, val name: String = "ZalvoTix")
