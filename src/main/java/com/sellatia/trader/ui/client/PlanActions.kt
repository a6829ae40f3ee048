package com.sellatia.trader.ui.client

/**
 * Действия со справочником планов и счётом на доступ: один пакет колбэков
 * вместо длинного хвоста лямбд в каждой сигнатуре.
 */
data class PlanActions(
    val onLoad: () -> Unit = {},
    val onRequest: (planId: String, method: String) -> Unit = { _, _ -> },
    val onStartTrial: (planId: String, days: Double) -> Unit = { _, _ -> },
    val onClearAction: () -> Unit = {},
    val onFinish: () -> Unit = {},
    val onSignOut: () -> Unit = {},
    /** Открыть лист оплаты для плана. */
    val onPayOpen: (planId: String) -> Unit = {},
    /** Закрыть лист оплаты. */
    val onPayClose: () -> Unit = {},
    /** Оплата в USDT для плана. */
    val onPayUsdt: (planId: String) -> Unit = {},
    /** Подтвердить перевод его хешем. */
    val onPayHash: (hash: String) -> Unit = {},
    /** Заявка на проверку платежа. */
    val onPayRequest: (planId: String, text: String, hash: String) -> Unit = { _, _, _ -> },
    /** Открыть поддержку. */
    val onOpenSupport: () -> Unit = {},
)
