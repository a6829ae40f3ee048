package com.sellatia.trader.data

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Voice trading helpers: classifies short spoken replies, parses the server's action into a draft,
 * and builds the account context and the spoken replies.
 */
object VoiceDesk {

  const val FEED_URL = "https://terminal.trader.example/feed"

  /** A draft older than this is dead. */
  const val DRAFT_TTL_MS = 60_000L

  /** Total risk cap for real money, in percent. */
  val REAL_TOTAL_RISK_PCT = BigDecimal("1")

  /** A reply heard out loud is capped even if the model writes a novel. */
  const val TTS_TEXT_MAX = 700

  // A refusal word standing alone (bounded by start/end, whitespace or punctuation).
  private val NO =
    Regex("""(^|[\s,.!?])(nahi+n?|nahin|nai|na+|no|nope|mat|don'?t|do not|not now|cancel|band|stop|rehne do|rahne do|नहीं|नही|मत|ना|बंद|रहने)(?=$|[\s,.!?])""", RegexOption.IGNORE_CASE)
  // Strong = explicit consent; a yes needs at least one of these. YES_WORDS may only pad it.
  private val YES_STRONG = setOf("haan", "haa", "haaan", "hanji", "haanji", "yes", "yeah", "yep", "confirm", "confirmed", "approve", "approved", "ok", "okay", "sure", "bilkul", "theek", "thik", "laga", "lagao", "place", "हाँ", "हां", "कन्फर्म", "लगाओ")
  private val YES_WORDS = YES_STRONG + setOf("ji", "jee", "do", "dijiye", "karo", "kar", "it", "please", "hai", "go", "ahead", "जी", "लगा", "दो", "ठीक", "है")

  /** Classification of a short spoken reply. */
  enum class Answer { YES, NO, OTHER }

  /** Short confirmation: up to 5 words, all consent words, at least one strong; any refusal wins. */
  fun answerOf(text: String): Answer {
    val t = text.trim().lowercase()
    // Any reply with a digit, or longer than 40 characters, is never a bare yes or no. It stays
    // OTHER.
    if (t.isEmpty() || t.length > 40 || t.any { it.isDigit() }) return Answer.OTHER
    // Refusal is checked before the word list, so any refusal word wins even beside consent: "haan
    // nahi" is NO.
    if (NO.containsMatchIn(t)) return Answer.NO
    val words = t.replace(Regex("[,.!?।]+"), " ").split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.size > 5) return Answer.OTHER
    // Any word outside the consent vocabulary makes the reply OTHER. Padding alone, such as "ji"
    // or "please", is not enough without a strong word.
    if (!words.all { it in YES_WORDS }) return Answer.OTHER
    return if (words.any { it in YES_STRONG }) Answer.YES else Answer.OTHER
  }

  /** A parsed voice action awaiting confirmation. */
  sealed interface Draft {
    val symbol: String?

    data class Order(
      override val symbol: String,
      val side: String,
      val lots: BigDecimal,
      val count: Int,
      val stopLoss: BigDecimal,
      val takeProfit: BigDecimal?,
      val entry: BigDecimal?,
      val riskUsd: BigDecimal?,
      val riskPct: BigDecimal?,
      val aboveRule: Boolean,
      val lotsAtRule: BigDecimal?,
      val kavixLevels: Boolean,
      val confirmTwice: Boolean = false,
      val warning: String? = null,
    ) : Draft

    data class Modify(override val symbol: String, val changes: List<Change>) : Draft

    data class Close(
      override val symbol: String?,
      val positionIds: List<String>,
      val pl: BigDecimal?,
      val which: String,
    ) : Draft

    data class Change(
      val positionId: String,
      val side: String,
      val lots: BigDecimal?,
      val stopLoss: BigDecimal?,
      val takeProfit: BigDecimal?,
      val oldStopLoss: BigDecimal?,
      val oldTakeProfit: BigDecimal?,
    )
  }

  /** Manual-order unlock state reported by the server. */
  data class Unlock(
    val required: Boolean,
    val unlocked: Boolean,
    val untilMs: Long?,
    val minutes: Int,
  )

  fun parseUnlock(o: JSONObject?, nowMs: Long): Unlock? {
    if (o == null) return null
    val left = o.optLong("leftSec", 0)
    /**
     * An unlocked flag with no seconds left counts as locked. Example: leftSec 90 at nowMs 1000
     * gives untilMs 91000.
     */
    val unlocked = o.optBoolean("unlocked", false) && left > 0
    return Unlock(
      required = o.optBoolean("required", true),
      unlocked = unlocked,
      untilMs = if (left > 0) nowMs + left * 1000 else null,
      minutes = o.optInt("minutes", 30),
    )
  }

  /** Second confirmation for a risky order: up to 7 words; "anyway", "don't worry", "phir bhi" or
   *  "just do" also count as consent. Any refusal wins. */
  fun secondAnswerOf(text: String): Answer {
    // Without this rewrite, the "don't" in "don't worry" would match the refusal pattern and the
    // reply would count as NO. Joining it into one token makes it consent.
    val t = text.trim().lowercase().replace(Regex("\\bdon'?t worry\\b"), "dontworry")
    if (t.isEmpty() || t.length > 60 || t.any { it.isDigit() }) return Answer.OTHER
    if (NO.containsMatchIn(t)) return Answer.NO
    val words = t.replace(Regex("[,.!?।]+"), " ").split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.size > 7) return Answer.OTHER
    if (!words.all { it in SECOND_WORDS }) return Answer.OTHER
    // "phir bhi" and "just do" span two words, so they are matched on the whole text. "bhi",
    // "just" and "do" alone are only padding.
    val go = words.any { it in YES_STRONG || it == "anyway" || it == "dontworry" }
      || Regex("(phir|fir) bhi|just do").containsMatchIn(t)
    return if (go) Answer.YES else Answer.OTHER
  }

  private val SECOND_WORDS = YES_WORDS + setOf("phir", "fir", "bhi", "anyway", "dontworry", "just", "yes")

  /** Speaks the order's risk ($ and % to the stop) and asks whether to go ahead anyway. */
  fun dangerSpeech(o: Draft.Order, hinglish: Boolean): String {
    val usd = o.riskUsd?.toPlainString()
    val pct = o.riskPct?.toPlainString()
    // The risk figures are spoken only when both dollars and percent are known. Otherwise the
    // generic warning is used.
    if (usd != null && pct != null) {
      val rule = o.lotsAtRule?.let { r -> if (hinglish) "; 1% wala lot ${r.toPlainString()} hai" else "; the 1% lot is ${r.toPlainString()}" } ?: ""
      // "$$usd" renders a literal dollar sign followed by the amount, for example "$12.50".
      return if (hinglish) "Sir, ye aapke account ke liye bahut risky hai — stop loss pe aap $$usd yaani $pct% kho sakte hain$rule. Phir bhi karna hai? \"Haan, phir bhi karo\" boliye ya \"nahi\"."
      else "Sir, this is very risky for your account — at the stop you could lose $$usd, that is $pct%$rule. Do you still want it? Say \"yes, do it anyway\" or \"no\"."
    }
    return if (hinglish) "Sir, is order ka risk abhi calculate nahi ho pa raha. Phir bhi lagana hai? \"Haan, phir bhi karo\" boliye ya \"nahi\"."
    else "Sir, I cannot work out the risk of this order right now. Do you still want it? Say \"yes, do it anyway\" or \"no\"."
  }

  /**
   * The value is read through toString, so JSON numbers and numeric strings both parse. An
   * unparsable value gives null instead of throwing.
   */
  private fun dec(o: JSONObject, k: String): BigDecimal? =
    if (o.has(k) && !o.isNull(k)) runCatching { BigDecimal(o.get(k).toString()) }.getOrNull() else null

  /** Parses the `action` (or an `order` object) into a draft, or null when it is unknown or invalid. */
  fun parseAction(body: JSONObject): Draft? {
    // The "order" object is copied before "type" is added, so the caller's body is left unchanged.
    val a = body.optJSONObject("action")
      ?: body.optJSONObject("order")?.let { JSONObject(it.toString()).apply { put("type", "order") } }
      ?: return null
    // Any missing required field throws inside this block, so the whole action becomes null rather
    // than a partial draft. This covers getString, getJSONArray, the !! on lots and sl, and
    // require.
    return runCatching {
      when (a.optString("type")) {
        "modify" -> {
          val arr = a.getJSONArray("changes")
          val changes = (0 until arr.length()).map {
            arr.getJSONObject(it).let { c -> Draft.Change(
              positionId = c.get("id").toString(),
              side = c.optString("side").uppercase(),
              lots = dec(c, "lots"),
              stopLoss = dec(c, "sl"),
              takeProfit = dec(c, "tp"),
              oldStopLoss = dec(c, "oldSl"),
              oldTakeProfit = dec(c, "oldTp"),
            ) }
          }
          require(changes.isNotEmpty())
          Draft.Modify(a.getString("symbol"), changes)
        }
        "close" -> {
          // A JSON null read as the text "null" is treated the same as an absent symbol.
          val symbol = a.optString("symbol").takeUnless { it.isBlank() || it == "null" }
          val ids = a.getJSONArray("ids").let { arr -> (0 until arr.length()).map { arr.get(it).toString() } }
          require(ids.isNotEmpty())
          Draft.Close(symbol, ids, dec(a, "pl"), a.optString("which", "all"))
        }
        "order" -> {
          val side = a.getString("side").uppercase()
          require(side == "BUY" || side == "SELL")
          Draft.Order(
            symbol = a.getString("symbol"),
            side = side,
            lots = dec(a, "lots")!!,
            count = a.optInt("count", 1).coerceIn(1, 5),
            stopLoss = dec(a, "sl")!!,
            takeProfit = dec(a, "tp"),
            entry = dec(a, "entry"),
            riskUsd = dec(a, "riskUsd"),
            riskPct = dec(a, "riskPct"),
            aboveRule = a.optBoolean("aboveRule", false),
            lotsAtRule = dec(a, "lotsAtRule"),
            kavixLevels = a.optString("levelsFrom") in setOf("kavix", "quick"),
            confirmTwice = a.optBoolean("confirmTwice", false),
            warning = a.optJSONObject("warning")?.optString("text")?.ifBlank { null },
          )
        }
        else -> null
      }
    }.getOrNull()
  }

  private fun num(s: String?): BigDecimal? {
    val v = s?.trim()?.toBigDecimalOrNull() ?: return null
    // Only scales above 8 are rounded. "1.123456789" becomes 1.12345679, while "2.5" stays as it
    // is. Unparsable text gives null.
    return if (v.scale() > 8) v.setScale(8, RoundingMode.HALF_UP) else v
  }

  /** Account context sent with a voice request; at most 12 positions are listed. */
  fun context(account: TradingAccountSummary?, state: AccountState?, positions: List<OpenPosition>, real: Boolean, tz: String): JSONObject {
    val acct = JSONObject().put("kind", if (real) "mt5 real (real money)" else "mt5 demo")
    account?.id?.let { acct.put("id", it) }
    // The currency comes from the state first, then the account, then USD.
    val currency = state?.currency ?: account?.currency ?: "USD"
    acct.put("currency", currency)
    num(state?.balance)?.let { acct.put("balance", it) }
    num(state?.equity)?.let { acct.put("equity", it) }
    num(state?.floatingPnl)?.let { acct.put("floatingPl", it) }
    // openPositions counts every position, but the list holds at most 12. The server can therefore
    // tell when positions were left out.
    acct.put("openPositions", positions.size)
    acct.put("positions", JSONArray(positions.take(12).map { p ->
      JSONObject()
        .put("id", p.id)
        .put("symbol", p.symbol)
        .put("side", p.side.lowercase())
        .put("lots", num(p.openQuantity) ?: JSONObject.NULL)
        .put("open", num(p.averageEntryPrice) ?: JSONObject.NULL)
        .put("sl", num(p.stopLoss) ?: JSONObject.NULL)
        .put("tp", num(p.takeProfit) ?: JSONObject.NULL)
        .put("pl", num(p.floatingPnl) ?: JSONObject.NULL)
    }))
    return JSONObject()
      .put("screen", "KAVIX AI app")
      .put("platform", "kavix-ai-app")
      .put("appVersionCode", 36)
      .put("voiceTrade", true)
      .put("tz", tz)
      .put("account", acct)
  }

  fun widensStop(c: Draft.Change): Boolean {
    // With no previous stop, no change counts as widening.
    val old = c.oldStopLoss ?: return false
    val new = c.stopLoss ?: return true
    // a wider stop is lower for a buy and higher for a sell; removing the stop counts as widening
    return if (c.side == "BUY") new < old else new > old
  }

  /** Default target = 2R from entry when the draft has no take profit. */
  fun targetFor(o: Draft.Order, entry: BigDecimal): BigDecimal {
    o.takeProfit?.let { return it }
    // abs keeps the distance positive whichever side the stop is on. BUY at entry 100 with stop 98
    // gives 100 + 4 = 104. SELL at entry 100 with stop 102 gives 96.
    val dist = (entry - o.stopLoss).abs() * BigDecimal(2)
    return if (o.side == "BUY") entry + dist else entry - dist
  }

  /** Spoken result of an executed draft, including how many failed and the server's detail. */
  fun resultSpeech(d: Draft, ok: Int, total: Int, detail: String, hinglish: Boolean): String {
    if (ok == 0) {
      // With nothing done, the server detail is spoken, or a retry prompt when it is blank.
      val say = detail.ifBlank { if (hinglish) "dobara try kariye" else "please try again" }
      return if (hinglish) "Nahi ho paya: $say." else "That did not go through: $say."
    }
    // partial: the failed count and the reason are spoken
    val tail = when {
      // Example: ok 2 of total 3 speaks "1 did not go through" plus the detail.
      ok < total -> {
        val failed = total - ok
        (if (hinglish) " $failed nahi hue: $detail." else " $failed did not go through: $detail.")
      }
      // When everything succeeded, the detail is still spoken if present.
      detail.isNotBlank() -> " $detail."
      else -> ""
    }
    return when (d) {
      is Draft.Order -> {
        val side = d.side.lowercase()
        if (hinglish) "Ho gaya. ${d.symbol} $side $ok order laga diye, stop loss ${d.stopLoss.toPlainString()}.$tail"
        else "Done. $ok ${d.symbol} $side order${if (ok > 1) "s" else ""} placed, stop loss ${d.stopLoss.toPlainString()}.$tail"
      }
      is Draft.Modify -> if (hinglish) "Ho gaya. ${d.symbol} pe stop loss / target update kar diya.$tail"
        else "Done. ${d.symbol} stop loss / take profit updated.$tail"
      is Draft.Close -> if (hinglish) "Ho gaya. $ok trade${if (ok > 1) "s" else ""} close kar diye.$tail"
        else "Done. Closed $ok position${if (ok > 1) "s" else ""}.$tail"
    }
  }
}
