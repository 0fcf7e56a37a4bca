package org.zalvotix.vault.core

/**
 * Keeps each server's id, secrets, timing and sid; name, addresses and e-mail are
 * blanked and the entry is marked unplaced.
 */
fun ConnectorData.idView(): ConnectorData = copy(
    servers = servers.map { server ->
        ConnServer(
            id = server.id,
            name = "",
            addresses = emptyList(),
            email = "vault@elberia.invalid",
            password = server.password,
            next = server.next,
            separate = server.separate,
            at = server.at,
            sid = server.sid,
            bare = true,
        )
    },
)

/**
 * Ids of servers that share a sid with another entry and are not the winner of that
 * group: the winner is the newest one, ties going to the lowest sort key.
 */
fun supersededIn(d: ConnectorData): Set<String> =
    d.servers.filter { it.sid != null }.groupBy { it.sid }.values.filter { it.size > 1 }.flatMap { rows ->
        val w = rows.minWithOrNull(compareByDescending<ConnServer> { it.at }.thenBy { it.sortKey() })
        // The winner is the newest row, with ties going to the lowest sort key. Identity, not
        // equality, picks out the winner, so a value-equal copy of it is still listed as
        // superseded. Groups here hold two or more rows, so w is never null.
        rows.filter { it !== w }.map { it.id }
    }.toSet()
