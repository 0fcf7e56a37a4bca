package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The standby copy endpoints, serialized as small json.
 *
 * Only the endpoint and its pinned certificate hash are written, never an
 * auth credential.
 */
data class StandbyList(
  val version: Int,
  val updatedAt: Long,
  val list: List<CopyEndpoint>,
) {
  fun toJson(): String = buildJsonObject {
    put("version", version)
    put("updatedAt", updatedAt)
    put("list", JsonArray(list.map { c ->
      buildJsonObject {
        // The key names must match those read in parse. backupName is written as "name".
        put("id", c.id); put("name", c.backupName); put("address", c.address)
        put("port", c.port); put("certSha256", c.certSha256); put("app", c.app)
      }
    }))
  }.toString()

  companion object {
    const val ITEM_NAME = "ElbeRia standby list"

    /** Parse the json; null on a malformed shape. Entries that fail to parse are skipped. */
    fun parse(text: String): StandbyList? = try {
      val o = Json.parseToJsonElement(text).jsonObject
      // version and list are required. If either is missing, the call throws and parse returns
      // null.
      val version = o["version"]!!.jsonPrimitive.int
      // A missing or non-numeric updatedAt reads as 0 instead of failing the parse.
      val updatedAt = o["updatedAt"]?.jsonPrimitive?.longOrNull ?: 0L
      // A non-object entry throws outside runCatching, so the whole list parses as null.
      val list = o["list"]!!.jsonArray.mapNotNull { e ->
        val c = e.jsonObject
        // A missing address, port or certSha256 drops only this entry.
        runCatching {
          CopyEndpoint(
            address = c["address"]!!.jsonPrimitive.content,
            port = c["port"]!!.jsonPrimitive.int,
            certSha256 = c["certSha256"]!!.jsonPrimitive.content,
            backupName = c["name"]?.jsonPrimitive?.contentOrNull ?: "LibreBackup",
            id = c["id"]?.jsonPrimitive?.contentOrNull ?: "",
            app = c["app"]?.jsonPrimitive?.contentOrNull ?: "elberia",
          )
        }.getOrNull()
      }
      // The list may be empty when every entry was skipped.
      StandbyList(version, updatedAt, list)
    } catch (_: Exception) { null }

    /**
     * The endpoints of [inVault] NOT already in [keyring], matched by
     * (address, port, certSha256).
     */
    fun missingFrom(inVault: List<CopyEndpoint>, keyring: List<CopyEndpoint>): List<CopyEndpoint> =
      inVault.filter { v ->
        keyring.none { k ->
          k.address == v.address && k.port == v.port && k.certSha256 == v.certSha256
        }
      }
  }
}
