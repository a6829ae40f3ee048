package com.sellatia.trader

/**
 * Declaration order fixes each stage's ordinal, so reordering changes comparisons.
 */
enum class AppStage { ONBOARDING, CHOOSING_PACKAGE, CONFIRMING, RUNNING }
