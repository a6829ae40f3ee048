package com.sellatia.trader.data

/** Main API base (without the `/v1` that [KavixBackendClient] adds); system property `kavix.api.url`. */
val KAVIX_API_URL: String = System.getProperty("kavix.api.url") ?: "https://api.backend.example"

/** Voice desk host (chat, audit, trade unlock, voice TTS); system property `kavix.voice.url`. */
val KAVIX_VOICE_URL: String = System.getProperty("kavix.voice.url") ?: "https://terminal.trading-feed.example/feed"
