/*
 * Animates a pager to the given page, suspending until the scroll finishes.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.pager.PagerState

internal suspend fun animatePagerToPage(pager: PagerState, page: Int) {
    pager.animateScrollToPage(page)
}
