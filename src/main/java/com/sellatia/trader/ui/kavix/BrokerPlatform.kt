/*
 * Describes the broker platforms a user can pick and how each one is shown. Each BrokerPlatform
 * constant holds its display text and a PlatformStatus. isConnectable and statusLabel both come
 * from that status, and PlatformBadge takes its tint from the status and its drawn mark from the
 * platform itself. Every stroke and font size in the badge is a fraction of one size parameter, so
 * the whole badge scales together.
 */
package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Trading platforms KAVIX can be pointed at, each with its availability. Only a
 * platform whose status is AVAILABLE can be connected.
 */
enum class BrokerPlatform(
    val display: String,
    val subtitle: String,
    val status: PlatformStatus,
    val detail: String,
) {
    /** Available now through the KAVIX Bridge. */
    MT5(
        display = "MetaTrader 5",
        subtitle = "Read-only bridge · live now",
        status = PlatformStatus.AVAILABLE,
        detail = "KAVIX reads prices and account state from your own MT5 terminal through the " +
            "KAVIX Bridge. Your password stays with you.",
    ),

    /** Same family, different terminal API — not a checkbox. */
    MT4(
        display = "MetaTrader 4",
        subtitle = "Bridge in development",
        status = PlatformStatus.COMING_SOON,
        detail = "The MT4 bridge is not built yet. MT4 exposes a different terminal API from MT5, " +
            "so this is real work rather than a switch — it is not available today.",
    ),

    /** Requires the broker's own arrangement. */
    BROKER_API(
        display = "Broker / Manager API",
        subtitle = "Per-broker arrangement",
        status = PlatformStatus.ON_REQUEST,
        detail = "Direct broker or Manager API access needs an agreement with that specific broker. " +
            "Tell us who you trade with and we will say whether it is possible.",
    ),

    /**
     * One constant stands for several platforms, and its subtitle names examples rather than
     * separate constants.
     */
    OTHER(
        display = "Another platform",
        subtitle = "cTrader, DXtrade, TradeLocker…",
        status = PlatformStatus.ON_REQUEST,
        detail = "No connector exists for these yet. Tell us which one you use — demand is how we " +
            "choose what to build next.",
    );

    /**
     * Computed from status rather than stored, so changing a constant's status is enough to change
     * this. Of the current constants, only MT5 is AVAILABLE.
     */
    val isConnectable: Boolean get() = status == PlatformStatus.AVAILABLE
}

/**
 * Platform badge: a rounded square tinted by the platform's status, with a mark drawn
 * on a canvas for each platform.
 */
@Composable
fun PlatformBadge(platform: BrokerPlatform, size: Int = 36) {
    // This when is an expression, so it must cover every PlatformStatus. A new status value will
    // not compile until it gets a tint here and a label in statusLabel.
    val tint = when (platform.status) {
        PlatformStatus.AVAILABLE -> K.brand
        PlatformStatus.COMING_SOON -> K.inkFaint
        PlatformStatus.ON_REQUEST -> K.accent
    }

    // The background is the status tint made translucent: alpha 0.12 when K.isLight is true,
    // otherwise 0.16. The mark itself uses the full tint. At the default size of 36 the box is
    // 36dp with 8dp corners.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(tint.copy(alpha = if (K.isLight) 0.12f else 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        // The mark is chosen per platform. The two MetaTrader constants share one drawing and
        // differ only in the corner digit.
        when (platform) {
            // Two candlesticks (wick plus body), with the version number in the corner.
            BrokerPlatform.MT5, BrokerPlatform.MT4 -> {
                val glyph = if (platform == BrokerPlatform.MT5) "5" else "4"
                // The canvas is a square half the badge's size (18dp at size 36), so u and s are
                // equal. All coordinates are fractions of the canvas size in pixels.
                Canvas(modifier = Modifier.size((size * 0.5f).dp)) {
                    val u = this.size.width
                    val s = this.size.height
                    drawLine(
                        color = tint,
                        start = Offset(u * 0.28f, s * 0.06f),
                        end = Offset(u * 0.28f, s * 0.94f),
                        strokeWidth = u * 0.07f, cap = StrokeCap.Round,
                    )
                    // The body is 0.22u wide and starts 0.11u left of the wick, so it is centred
                    // on the wick at 0.28u, spanning 0.17u to 0.39u across and 0.24s to 0.66s
                    // down.
                    drawRect(tint, topLeft = Offset(u * 0.28f - u * 0.11f, s * 0.24f),
                        size = Size(u * 0.22f, s * 0.42f))
                    drawLine(
                        color = tint,
                        start = Offset(u * 0.72f, s * 0.14f),
                        end = Offset(u * 0.72f, s * 0.9f),
                        strokeWidth = u * 0.07f, cap = StrokeCap.Round,
                    )
                    // The second body is centred on its wick at 0.72u and sits lower than the
                    // first, from 0.40s to 0.78s.
                    drawRect(tint, topLeft = Offset(u * 0.72f - u * 0.11f, s * 0.4f),
                        size = Size(u * 0.22f, s * 0.38f))
                }
                // The digit sits over the canvas in the box's bottom-end corner, at 0.3 of size in
                // sp (10.8sp at size 36).
                Text(
                    glyph,
                    modifier = Modifier.align(Alignment.BottomEnd),
                    color = tint,
                    fontSize = (size * 0.3f).sp,
                    fontWeight = FontWeight.Black,
                )
            }
            BrokerPlatform.BROKER_API -> {
                // Only the width is read because the canvas is square. The ring of radius 0.42u,
                // centred on the canvas, has its top at 0.08u, exactly where the vertical line
                // starts. The line stops at 0.42u, short of the centre at 0.5u.
                Canvas(modifier = Modifier.size((size * 0.46f).dp)) {
                    val u = this.size.width
                    drawCircle(
                        color = tint, radius = u * 0.42f,
                        style = Stroke(width = u * 0.12f),
                    )
                    drawLine(
                        color = tint,
                        start = Offset(u * 0.5f, u * 0.08f),
                        end = Offset(u * 0.5f, u * 0.42f),
                        strokeWidth = u * 0.12f, cap = StrokeCap.Round,
                    )
                }
            }
            BrokerPlatform.OTHER -> {
                // Nothing is drawn here. An ellipsis character at half of size in sp (18sp at size
                // 36) is the whole mark.
                Text("…", color = tint, fontSize = (size * 0.5f).sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * The label is not just the enum name: COMING_SOON becomes "COMING SOON", with a space in place of
 * the underscore.
 */
fun BrokerPlatform.statusLabel(): String = when (status) {
    PlatformStatus.AVAILABLE -> "AVAILABLE"
    PlatformStatus.COMING_SOON -> "COMING SOON"
    PlatformStatus.ON_REQUEST -> "ON REQUEST"
}
