package com.calletor.klipsilo.ui.screen

import androidx.compose.foundation.pager.PagerState

/** Scrolls the preview pager one page backward. */
internal suspend fun scrollToPreviousPage(pagerState: PagerState) {
    // On the first page the target is -1; the pager coerces it into range.
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
