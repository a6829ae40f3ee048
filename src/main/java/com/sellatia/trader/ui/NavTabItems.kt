package com.sellatia.trader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom navigation items, one per tab; selecting an item passes its tab to onSelect.
@Composable
internal fun RowScope.KavixAppNavItems(currentTab: Tab, onSelect: (Tab) -> Unit) {
    // Items appear in Tab.entries declaration order.
    for (t in Tab.entries) {
        val selected = t == currentTab
        // Highlight follows currentTab, not the tapped item, so it moves only after the caller
        // passes the new tab.
        NavigationBarItem(selected = selected, onClick = { onSelect(t) }, icon = { Icon(t.icon, t.label, Modifier.size(19.dp)) }, label = { Text(t.label, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) }, colors = NavigationBarItemDefaults.colors(selectedIconColor = fxAccent, selectedTextColor = fxAccent, indicatorColor = fxAccent.copy(alpha = 0.14f), unselectedIconColor = fxFaint, unselectedTextColor = fxFaint))
    }
}
