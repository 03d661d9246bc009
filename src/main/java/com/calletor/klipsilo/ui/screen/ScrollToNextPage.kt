package com.calletor.klipsilo.ui.screen

import androidx.compose.foundation.pager.PagerState

/** Scrolls the preview pager one page forward. */
internal suspend fun scrollToNextPage(pagerState: PagerState) {
    // On the last page the target is out of range; the pager clamps it.
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
