package com.sellatia.trader.ui.client

/** Заглушка адреса кошелька для превью, не настоящий кошелёк. */
private const val SAMPLE_WALLET = "T-PREVIEW-SAMPLE-NOT-A-WALLET-0001"
