/*
 * Animates a pager back to page 0, suspending until the scroll ends.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToFirstPage(pager: PagerState) {
    pager.animateScrollToPage(0)
}
