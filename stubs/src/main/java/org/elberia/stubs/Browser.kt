// Stands in for Chromium's side of native messaging, as ElbeRia's browser add-on uses it.
package org.elberia.stubs

import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Does what Chromium does when the add-on connects to the native host `org.elberia.helper`: reads the host's manifest
 * from ~/.config/chromium/NativeMessagingHosts/, checks that it allows the add-on's origin, starts its `path` with that
 * origin as argument, then sends each line of stdin (one JSON message) with its 4-byte little-endian length and prints
 * each reply, one a line.
 */
object Browser {
    /** The add-on's id (BrowserDoorCheck.ID in the app). */
    const val ID = "gfdaokfjfhaiogolndpakaoogjfgfjcn"

    private fun le(n: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array()

    @JvmStatic fun main(args: Array<String>) {
        val origin = "chrome-extension://$ID/"
        val f = File(System.getProperty("user.home"), ".config/chromium/NativeMessagingHosts/org.elberia.helper.json")
        val m = Json.parseToJsonElement(f.readText()).jsonObject
        if (m.s("name") != "org.elberia.helper" || m.arr("allowed_origins").none { (it as? JsonPrimitive)?.content == origin })
            error("$f doesn't allow $origin")
        val host = ProcessBuilder(m.s("path"), origin).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val from = DataInputStream(host.inputStream)
        System.`in`.bufferedReader().forEachLine { line ->
            val b = line.toByteArray()
            host.outputStream.apply { write(le(b.size) + b); flush() }
            val n = ByteArray(4).also(from::readFully).let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).int }
            println(String(ByteArray(n).also(from::readFully)))
        }
        host.outputStream.close(); host.waitFor()
    }
}
