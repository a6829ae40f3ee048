/*
 * Brand palette as Compose colors; each literal's leading FF alpha byte makes it fully opaque.
 */
package com.sellatia.trader.ui.client

import androidx.compose.ui.graphics.Color

/**
 * The product brand palette.
 */
object Brand {
    val Green = Color(0xFF00C85A)
    val Deep = Color(0xFF00A24A)
    val Light = Color(0xFF4BE08F)
    val Ink = Color(0xFF04120C)
}
