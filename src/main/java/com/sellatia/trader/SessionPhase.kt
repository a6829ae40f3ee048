package com.sellatia.trader

/**
 * Where the app is in establishing a session. It stays [RESTORING] until the first session resolves,
 * then moves to one of the other phases.
 */
enum class SessionPhase { RESTORING, GUEST, SIGNED_OUT, SIGNED_IN }
