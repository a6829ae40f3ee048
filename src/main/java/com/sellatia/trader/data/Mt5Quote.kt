package com.sellatia.trader.data

/* MT5 price-cell colours (ARGB). */
const val MT5_UP = 0xFF2B7FFF   // blue
const val MT5_DOWN = 0xFFF0443E // red

/* Split a current MT5 price so the last two digits can be coloured apart.
   GBPUSD "1.35631" -> head "1.35", big "63", raised "1".
   USDJPY "153.608" -> head "153.", big "60", raised "8" (head = all but the last 3). */
fun mt5PriceParts(price: String?): Mt5PriceParts? {
    val p = price?.trim().orEmpty()
    if (p.isEmpty() || p.toBigDecimalOrNull() == null) return null
    val fraction = p.substringAfter('.', "")
    if (fraction.isEmpty()) {
        // Whole numbers: last two digits big, nothing raised.
        return if (p.length <= 2) Mt5PriceParts("", p, "") else Mt5PriceParts(p.dropLast(2), p.takeLast(2), "")
    }
    // Three or five decimals mean the last digit is a fractional pip, shown raised.
    val fivePipette = fraction.length == 5 || fraction.length == 3
    val raised = if (fivePipette) p.takeLast(1) else ""
    val base = if (fivePipette) p.dropLast(1) else p
    val big = base.takeLast(2).replace(".", "")
    val headRaw = base.dropLast(2)
    // A dot in the last two chars moves to head: "1.2" gives head "1.", big "2".
    val head = headRaw + (if (base.takeLast(2).contains('.')) "." else "")
    return Mt5PriceParts(head, big.ifEmpty { base.takeLast(2) }, raised)
}

/* First non-blank of spreadPoints and spread, or null. */
fun mt5SpreadText(spreadPoints: String?, spread: String?): String? {
    if (!spreadPoints.isNullOrBlank()) return spreadPoints
    if (!spread.isNullOrBlank()) return spread
    return null
}
