package com.sellatia.trader.data

import org.json.JSONObject

class KavixBackendClient {
    /**
     * Inicia la conexión fácil con el broker y devuelve la conexión creada junto con su secreto.
     */
    suspend fun connectStart(
        brokerServerId: String,
        login: String,
        bridgeAgentId: String?,
    ): ConnectStart {
        val body = JSONObject()
            .put("brokerServerId", brokerServerId)
            .put("login", login)
        // When bridgeAgentId is null the key is left out of the body rather than sent as JSON
        // null. The result echoes the argument, not a server value.
        if (bridgeAgentId != null) body.put("bridgeAgentId", bridgeAgentId)
        val j = send("POST", "/brokers/connect/start", body.toString())
        val conn = j.getJSONObject("connection")
        val connectionId = conn.getString("id")
        val family = conn.getString("connectorFamily")
        // A missing "connection", "id", "connectorFamily" or "secret" throws here, so no pair
        // request is made.
        val secret = j.getString("secret")
        val result = ConnectStart(connectionId, family, secret, bridgeAgentId)

        // Emparejado de mejor esfuerzo: si falla, se ignora y se devuelve la conexión igual.
        val family2 = result.connectorFamily
        // Only BROKER_MANAGER_API gets BROKER_AUTHORIZED; every other family, including unknown
        // ones, pairs with NONE.
        val backend = if (family2 == "BROKER_MANAGER_API") "BROKER_AUTHORIZED" else "NONE"
        // Any throwable from the pair call is swallowed, and the already-built result is returned.
        runCatching {
            send("POST", "/brokers/connect/${result.connectionId}/pair",
                JSONObject().put("backend", backend).toString())
        }
        return result
    }

    /** Verifica y vincula tras conectar; devuelve si quedó lista + el resumen de la conexión. */
    suspend fun connectVerify(connectionId: String): ConnectVerify {
        val j = send("POST", "/brokers/connect/$connectionId/verify", JSONObject().toString())
        return ConnectVerify(
            verified = j.optBoolean("verified", false),
            failureReason = j.nullableString("reason"),
            connection = parseBrokerConnection(j.getJSONObject("connection")),
        )
    }

    /** Cuántos símbolos encontró el backend en el broker (informativo; 0 si falla). */
    suspend fun connectSymbolCount(connectionId: String): Int = runCatching {
        // A missing "symbols" array also yields 0, indistinguishable from an empty list.
        send("GET", "/brokers/connections/$connectionId/symbols")
            .getJSONArray("symbols").length()
    }.getOrDefault(0)

    /** Leer el estado de autorización de una conexión. */
    suspend fun connectAuthorization(connectionId: String): TradingAuthorizationView {
        val j = send("GET", "/brokers/connect/$connectionId/authorization")
        return parseAuthorization(j.getJSONObject("authorization"))
    }

    /** Activa la conexión y devuelve su estado de autorización. */
    suspend fun connectActivate(connectionId: String): TradingAuthorizationView {
        val j = send("POST", "/brokers/connect/$connectionId/activate", JSONObject().toString())
        return parseAuthorization(j.getJSONObject("authorization"))
    }

    /** Si MetaAPI está disponible en el backend; false si la consulta falla. */
    suspend fun metaApiAvailable(): Boolean =
        metaApiAvailability().getOrDefault(false)

    /** Versión con error real del endpoint /brokers/metaapi/available. */
    suspend fun metaApiAvailability(): Result<Boolean> = runCatching {
        // A missing or non-boolean "available" becomes a failed Result, which metaApiAvailable
        // reports as false.
        send("GET", "/brokers/metaapi/available").getBoolean("available")
    }

    /**
     * Busca servidores de broker en MetaAPI; requiere al menos 2 caracteres.
     */
    suspend fun metaApiServers(text: String): List<String> {
        val normalized = text.trim()
        // The check runs after trimming: " a " becomes "a", length 1, so no request is sent.
        if (normalized.length < 2) return emptyList()
        return MetaApiServerSearch.parse(
            send("GET", "/brokers/metaapi/servers?query=${query(normalized)}"),
        )
    }

    companion object {
        /**
         * Registrar una rotación en el cache acotado (descarta una entrada si ya hay 8 o más).
         * Callable desde cualquier coroutine/thread sin lock
         * (ConcurrentHashMap.size es atómico para nuestro uso, con over-shoot
         * benigno bajo contención).
         */
        private fun recordRotation(spent: String, access: String, refresh: String) {
            if (rotations.size >= 8) {
                // Drop the first key the iterator yields to keep the cache bounded.
                val oldest = rotations.keys.firstOrNull()
                if (oldest != null) rotations.remove(oldest)
            }
            // At 8 entries one key is dropped and one added, keeping 8; if spent was already
            // present, the size falls to 7.
            rotations[spent] = access to refresh
        }
    }
}
