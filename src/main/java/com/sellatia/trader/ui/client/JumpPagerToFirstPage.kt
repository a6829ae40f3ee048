/*
 * Moves a pager to page 0 at once, with no animation.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.pager.PagerState

internal suspend fun jumpPagerToFirstPage(pager: PagerState) {
    pager.scrollToPage(0)
}
