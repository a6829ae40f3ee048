package com.sellatia.trader.data

import java.net.URI
import org.json.JSONObject

/**
 * Pure check for "a newer APK is available". Side-effect free and unit-testable —
 * callers pass the manifest JSON they fetched and the installed versionCode.
 *
 * Expected manifest shape:
 *   { "versionCode": 18, "versionName": "0.6.0", "url": "https://…", "notes": "…", "force": false }
 *
 * Security: the manifest's URL is only trusted if it's https and on a trusted
 * host — a compromised manifest can't redirect the download to an arbitrary site.
 */
object AppUpdates {

    /** Where the installed app fetches its version manifest from. */
    const val MANIFEST_URL = "https://trade.vendor.example/downloads/android-version.json"

    /**
     * Parse [manifest] and return an [AppUpdate] if it advertises a versionCode
     * strictly greater than [installedVersionCode] AND its download url is a trusted
     * https host. Returns null on any parse error, equal/older version, or an
     * untrusted url — a bad manifest must never surface a phishing update prompt.
     */
    fun newer(manifest: String?, installedVersionCode: Int): AppUpdate? {
        if (manifest == null) return null
        return try {
            val o = JSONObject(manifest)
            val code = o.getInt("versionCode")
            val url = o.getString("url")
            // The url is checked before the version, so an untrusted link yields null even for a
            // newer build.
            if (!isTrustedDownloadUrl(url)) return null
            if (code <= installedVersionCode) return null
            AppUpdate(
                versionCode = code,
                versionName = o.optString("versionName", code.toString()),
                url = url,
                notes = o.optString("notes", ""),
                force = o.optBoolean("force", false),
            )
        } catch (_: Throwable) {
            // Catching Throwable means a missing versionCode or url, non-JSON text, or a malformed
            // URI all end as null.
            null
        }
    }

    // Only https URLs on the vendor's hosts or play.google.com are trusted.
    private fun isTrustedDownloadUrl(url: String): Boolean {
        if (!url.startsWith("https://")) return false
        val host = URI(url).host ?: return false
        // The leading dot keeps look-alike hosts such as evilvendor.example from passing the
        // suffix check.
        return host == "vendor.example" || host.endsWith(".vendor.example") || host == "play.google.com"
    }
}
