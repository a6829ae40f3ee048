package com.sellatia.trader.data

/** What kind of information a belt chip shows instead of a price. */
enum class BeltKind { AD, PLAN, RISK }
