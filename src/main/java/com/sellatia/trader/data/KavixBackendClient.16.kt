package com.sellatia.trader.data

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class KavixBackendClient {

    private val keys = ConcurrentHashMap<String, String>()

    companion object {
        // Remembers which access/refresh pair replaced a spent token, keeping at most 8 entries.
        private fun recordRotation(spent: String, access: String, refresh: String) {
            // Evicts one entry before inserting, even when spent is already a key and the put
            // would only replace its value.
            if (rotations.size >= 8) {
                // Takes whichever key the map's iteration yields first; nothing here tracks entry
                // age.
                rotations.keys.firstOrNull()?.let { rotations.remove(it) }
            }
            rotations[spent] = access to refresh
        }
    }

    suspend fun brokerPositionPreview(connectionId: String): List<BrokerPositionPreview> {
        // Try the connection's positions endpoint first; on failure fall back to the
        // preview-connection position list. An auth failure is rethrown instead.
        val canonical = runCatching {
            val body = send("GET", "/brokers/connections/$connectionId/positions")
            body.getJSONArray("positions").objects().map { parseBrokerPosition(it) }
        }
        if (canonical.isSuccess) return canonical.getOrThrow()
        // Auth failures reach the caller as-is rather than being hidden behind the fallback
        // request.
        if (canonical.exceptionOrNull() is ClientError.Unauthorized) {
            // Non-null here, because this branch is reached only after a failed result.
            throw canonical.exceptionOrNull() as Throwable
        }

        // Any error from the fallback propagates, and the first endpoint's failure is dropped.
        val body = send("GET", "/brokers/connect/$connectionId/preview")
        // This endpoint nests the list under "preview", unlike the canonical one.
        return body.getJSONObject("preview").getJSONArray("positions").objects().map { parseBrokerPosition(it) }
    }

    suspend fun metaApiPositions(connectionId: String): List<BrokerPositionPreview> {
        val body = send("GET", "/brokers/metaapi/$connectionId/positions")
        return body.getJSONArray("positions").objects().map { parseBrokerPosition(it) }
    }

    /** Runs one broker-scoped AI scan for the given connection and timeframe. */
    suspend fun brokerAiScan(connectionId: String, timeframe: String): BrokerAiScan {
        // JSONObject escapes the values, so quotes in an id still yield valid JSON.
        val body = JSONObject().put("connectionId", connectionId).put("timeframe", timeframe).toString()
        val row = send("POST", "/brokers/ai/scan", body)
        // Each getX call throws when its key is absent, so one missing field fails the whole scan.
        return BrokerAiScan(
            mode = row.getString("mode"),
            connectionId = row.getString("connectionId"),
            timeframe = row.getString("timeframe"),
            startedAt = row.getString("startedAt"),
            completedAt = row.getString("completedAt"),
            verdict = row.getString("verdict"),
            dataSource = row.getString("dataSource"),
            universe = parseBrokerAiUniverse(row.getJSONObject("universe")),
            risk = parseBrokerAiRisk(row.getJSONObject("risk")),
            plans = row.getJSONArray("plans").objects().map { parseBrokerAiPlan(it) },
            noTrade = row.getJSONArray("noTrade").objects().map { parseBrokerAiRejection(it) },
            failed = row.getJSONArray("failed").objects().map { parseBrokerAiRejection(it) },
            concludedNoOpportunity = row.getBoolean("concludedNoOpportunity"),
        )
    }

    /** The recent broker-scoped AI activity for the given connection. */
    suspend fun brokerAiActivity(connectionId: String): List<BrokerAiActivityItem> {
        val body = send("GET", "/brokers/ai/activity?connectionId=$connectionId")
        return body.getJSONArray("items").objects().map { item ->
            BrokerAiActivityItem(
                id = item.getString("id"),
                occurredAt = item.getString("occurredAt"),
                stage = item.getString("stage"),
                status = item.getString("status"),
                summary = item.getString("summary"),
                symbol = item.nullableString("symbol"),
                dataSource = item.getString("dataSource"),
                modelVersion = item.nullableString("modelVersion"),
            )
        }
    }

    /** The broker AI strategy profiles, paired with the response's source. */
    suspend fun brokerAiStrategies(): Pair<String, List<BrokerAiStrategy>> {
        val body = send("GET", "/brokers/ai/strategies")
        val profiles = body.getJSONObject("profiles")
        // The map key itself is unused; each profile's code is read from its own object, in keys()
        // iteration order.
        val out = profiles.keys().asSequence().map { code ->
            val p = profiles.getJSONObject(code)
            BrokerAiStrategy(
                code = p.getString("code"),
                version = p.getString("version"),
                riskClass = p.getString("riskClass"),
                defaultMaxRiskPct = p.getString("defaultMaxRiskPct"),
                configurableMaxRiskPct = p.getString("configurableMaxRiskPct"),
                frequency = p.getString("frequency"),
                requiresStrongConfirmation = p.getBoolean("requiresStrongConfirmation"),
                disclosure = p.getString("disclosure"),
            )
        }.toList()
        // The source comes first in the pair and the parsed profiles second.
        return body.getString("source") to out
    }

}
