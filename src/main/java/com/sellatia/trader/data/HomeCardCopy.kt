package com.sellatia.trader.data

/** Everything the one card shows — pure text data, no Composables. */
data class HomeCardCopy(
    val eyebrow: String,
    val title: String,
    val body: String,
    val button: String,
    /** The numbered walk‑through, if the card has one. */
    val steps: List<String> = emptyList()
)
