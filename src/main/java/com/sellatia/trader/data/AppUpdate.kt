package com.sellatia.trader.data

/**
 * A newer build available for sideloading, parsed from the versions manifest.
 *
 * @param versionCode integer build number we'd be upgrading to.
 * @param versionName human-readable version, e.g. "0.6.0".
 * @param url the https download link (validated to a trusted host).
 * @param notes free-text release notes (may be empty).
 * @param force whether the manifest marks the update as forced.
 */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String,
    val force: Boolean,
)
