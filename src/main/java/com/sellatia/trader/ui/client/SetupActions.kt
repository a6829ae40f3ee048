package com.sellatia.trader.ui.client

/** Setup-wizard callbacks. */
data class SetupActions(
    val onNext: () -> Unit = {},
    val onBack: () -> Unit = {},
    val onSkip: () -> Unit = {},
    val onClose: () -> Unit = {},
    val onFinish: () -> Unit = {},
    val onFinishWithTour: () -> Unit = {},
    // Pick plan / edit risk / enable Autopilot
    val onSelectPlan: (String) -> Unit = {},
    val onEditRisk: (Boolean) -> Unit = {},
    val onSelectRisk: (Double) -> Unit = {},
    val onSaveRisk: () -> Unit = {},
    val onEnableAutopilot: () -> Unit = {},
    val onClearError: () -> Unit = {},
    val onOpenAutopilot: () -> Unit = {},
    val onCheckActivation: () -> Unit = {},
    val onOpenSupport: () -> Unit = {},
)
