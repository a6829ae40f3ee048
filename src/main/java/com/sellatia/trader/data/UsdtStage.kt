package com.sellatia.trader.data

/**
 * The buyer-facing payment state: SUBMITTED → CHECKING, CONFIRMED → PAID,
 * EXPIRED → EXPIRED, REJECTED → REJECTED, anything else → WAITING.
 */
enum class UsdtStage { WAITING, CHECKING, PAID, EXPIRED, REJECTED }
