package com.sellatia.trader.data

import java.net.URLEncoder
import org.json.JSONObject

class KavixBackendClient {

    companion object {
        /**
         * Remembers the access/refresh pair that replaced a spent refresh token. Once eight
         * entries are held, one existing entry is dropped before the new one is stored.
         */
        private fun recordRotation(spent: String, access: String, refresh: String) {
            if (rotations.size >= 8) {
                // Which key goes is the first in the map's iteration order. The drop also happens
                // when the spent token is already a key, so a full map can lose one entry to an
                // overwrite.
                rotations.keys.firstOrNull()?.let { rotations.remove(it) }
            }
            // A repeated spent token replaces its earlier pair instead of adding a second one.
            rotations[spent] = access to refresh
        }
    }

    suspend fun connectBrokers(): List<ConnectBroker> {
        val v = send("GET", "/brokers/connect/brokers") as JSONObject
        return v.getJSONArray("brokers").objects().map {
            // A missing serverCount reads as 0.
            ConnectBroker(it.getString("id"), it.getString("name"), it.getString("code"), it.getString("connectorFamily"), it.optInt("serverCount", 0))
        }
    }

    suspend fun connectServers(brokerId: String): List<ConnectServer> {
        // The id is URL-encoded so characters such as '&' or spaces cannot break the query string.
        val v = send("GET", "/brokers/connect/servers?brokerId=${URLEncoder.encode(brokerId, "UTF-8")}") as JSONObject
        return v.getJSONArray("servers").objects()
            .filter { it.optBoolean("enabled", true) }
            .map { ConnectServer(it.getString("id"), it.getString("name"), it.getString("kind")) }
    }

    // ─── Broker connect — searchable directory ────────────────────────────────

    /** The searchable broker directory, fetched in one request. */
    suspend fun connectDirectory(): List<DirectoryBroker> {
        val v = send("GET", "/brokers/connect/directory") as JSONObject
        return v.getJSONArray("brokers").objects().map { b ->
            DirectoryBroker(
                code = b.getString("code"),
                name = b.getString("name"),
                aliases = b.optJSONArray("aliases").strings(),
                servers = b.optJSONArray("servers").objects().map {
                    DirectoryServer(it.getString("name"), it.optString("kind", "UNKNOWN"), it.optString("source", ""))
                },
            )
        }
    }

    /** Adopt a found broker+server from the directory into the catalog. */
    suspend fun connectAdopt(
        brokerCode: String, brokerName: String, serverName: String, serverKind: String,
    ): Pair<ConnectBroker, ConnectServer> {
        val req = JSONObject()
            .put("brokerCode", brokerCode)
            .put("brokerName", brokerName)
            .put("serverName", serverName.trim())
            .put("serverKind", if (serverKind == "DEMO" || serverKind == "REAL") serverKind else "UNKNOWN")
            .toString()
        val v = send("POST", "/brokers/connect/directory/adopt", req) as JSONObject
        val b = v.getJSONObject("broker")
        val s = v.getJSONObject("server")
        return ConnectBroker(b.getString("id"), b.getString("name"), b.getString("code"),
            b.optString("connectorFamily", "INDIVIDUAL_MT5_BRIDGE").ifBlank { "INDIVIDUAL_MT5_BRIDGE" }, 1) to
            ConnectServer(s.getString("id"), s.getString("name"), s.optString("kind", "UNKNOWN"))
    }

    // ─── MT5 bridge-agent helpers ─────────────────────────────────────────────

    /** Lists the bridge agents; any failure yields an empty list. */
    suspend fun bridgeAgents(): List<BridgeAgentRow> =
        runCatching {
            val v = send("GET", "/brokers/agents") as JSONObject
            v.getJSONArray("agents").objects().map {
                BridgeAgentRow(it.getString("id"), it.getString("name"), it.getString("status"))
            }
        }.getOrDefault(emptyList())

    /** Registers an MT5 terminal bridge agent and returns its id. */
    suspend fun registerBridgeAgent(name: String): String {
        val req = JSONObject().put("name", name).put("connectorKind", "MT5_TERMINAL_BRIDGE").toString()
        val resp = send("POST", "/brokers/agents", req)
        return (resp as JSONObject).getJSONObject("agent").getString("id")
    }
}
