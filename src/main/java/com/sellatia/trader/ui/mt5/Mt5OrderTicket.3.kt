package com.sellatia.trader.ui.mt5

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

/**
 * Stacks the label, then the given input, then the hint.
 */
@Composable
private fun Field(
    label: String,
    hint: String,
    content: @Composable () -> Unit,
) {
    val c = mt5
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(label, color = c.dim, fontSize = 13.sp, letterSpacing = 1.sp)
        Spacer(Modifier.height(5.dp))
        content()
        Spacer(Modifier.height(3.dp))
        Text(hint, color = c.faint, fontSize = 13.sp)
    }
}

/**
 * The MT5 ticket's numeric input: accepts digits and a decimal point, at most
 * 12 characters, and shows the placeholder while the value is empty.
 */
@Composable
private fun TicketInput(value: String, onChange: (String) -> Unit, placeholder: String, align: TextAlign) {
    val c = mt5
    Box(
        Modifier
            .fillMaxWidth()
            .background(c.surfaceAlt)
            .padding(horizontal = 10.dp, vertical = 10.dp),
    ) {
        // The placeholder is drawn first in the Box so the field paints over it, and it matches
        // the field's size, font and alignment.
        if (value.isEmpty()) Text(
            placeholder, color = c.faint, fontSize = 16.5.sp, fontFamily = interFamily,
            textAlign = align, modifier = Modifier.fillMaxWidth(), style = KavixType.tabular,
        )
        // Input is cleaned before the caller sees it: only digits and '.' are kept, then cut to 12
        // characters, so pasting "1,250.5" yields "1250.5" and a 20-digit paste keeps its first
        // 12. The tnum feature keeps digits equal width so the value doesn't shift while typing.
        BasicTextField(
            value = value,
            onValueChange = { onChange(it.filter { ch -> ch.isDigit() || ch == '.' }.take(12)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            textStyle = TextStyle(color = c.text, fontSize = 16.5.sp, fontWeight = FontWeight.Bold, fontFamily = interFamily, textAlign = align, fontFeatureSettings = "tnum"),
            cursorBrush = SolidColor(c.accent),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
