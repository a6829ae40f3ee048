package com.sellatia.trader.ui.kavix

/** Availability of a platform. */
enum class PlatformStatus { AVAILABLE, COMING_SOON, ON_REQUEST }
