/*
 * Shows one clipboard entry's text full screen as a reader. The text appears either as a vertical
 * scroll with optional timed auto-scroll, or split into swipeable pages. TextPresentationScreen
 * loads the full body through ClipboardViewModel. It reads font size, page mode, dark theme and
 * full-brightness flags from PresentationViewModel, and owns the auto-scroll state that it passes
 * down. PresentationScrollMode animates a ScrollState in small steps until it reaches the end.
 * PresentationPageModeContent lays out the whole text invisibly, counts the lines that fit, and
 * slices the text by line offsets into pages.
 */
package com.calletor.klipsilo.ui.presentation

import android.app.Activity
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calletor.klipsilo.R
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import kotlinx.coroutines.delay

/**
 * Line height as a multiple of font size, so 20 sp text gets 24 sp lines. All Text calls use it,
 * so the hidden layout in page mode measures lines the same way the visible pages draw them.
 */
private const val PRESENTATION_LINE_SPACING = 1.2f

@Composable
fun TextPresentationScreen(
    entryId: Long,
    clipboardViewModel: ClipboardViewModel,
    onBack: () -> Unit,
    presentationViewModel: PresentationViewModel = viewModel()
) {
    // Recomposes whenever the clip list changes. listEntry is null if the entry is not, or no
    // longer, in the list.
    val clips by clipboardViewModel.clips.collectAsState()
    val listEntry = clips.find { it.id == entryId }
    var fullText by remember { mutableStateOf<String?>(null) }
    // Keyed on listEntry?.id so the load runs again when the entry appears in or drops out of the
    // list, not only when entryId changes.
    LaunchedEffect(entryId, listEntry?.id) {
        val clip = clipboardViewModel.getClip(entryId)
        fullText = if (clip != null) {
            // Fallback order: stored text body, then the clip's inline textContent, then the list
            // preview. The result stays null only if all three are null.
            clipboardViewModel.readTextBody(clip) ?: clip.textContent ?: listEntry?.previewText
        } else {
            listEntry?.previewText
        }
    }
    // Until the load finishes, fullText is null and the preview is shown, so the screen never
    // waits on the body before drawing something.
    val text = fullText ?: listEntry?.previewText ?: ""
    // A blank or missing preview falls back to the generic screen title string.
    val title = listEntry?.previewText?.takeIf { it.isNotBlank() } ?: stringResource(R.string.text_presentation)
    val fontSize by presentationViewModel.fontSize.collectAsState()
    val isPageMode by presentationViewModel.isPageMode.collectAsState()
    val isDarkReader by presentationViewModel.isDarkReader.collectAsState()
    val isFullBrightness by presentationViewModel.isFullBrightness.collectAsState()

    // Reader colours are fixed values chosen only by isDarkReader, independent of the app's
    // MaterialTheme.
    val bgColor = if (isDarkReader) Color(0xFF121212) else Color.White
    val textColor = if (isDarkReader) Color(0xFFE0E0E0) else Color(0xFF1C1B1F)

    // isAutoScrolling is set here by the play and pause buttons, and reset from below through
    // onAutoScrollStopped when the scroll reaches the end.
    var isAutoScrolling by remember { mutableStateOf(false) }
    // Holds a timestamp written on every speed choice, so the auto-scroll effect restarts even if
    // isAutoScrolling was already true.
    val autoScrollTrigger = remember { mutableStateOf(0L) }
    // Kept as state so the speed menu can write it. Menu index 0..2 maps to level 1..3.
    val speedLevel = remember { mutableIntStateOf(2) } // 1=slow, 2=mid, 3=fast

    // Pantalla siempre encendida + brillo máximo
    val view = LocalView.current
    val context = view.context
    // window is null when the view's context is not an Activity. Brightness changes are then
    // skipped, but keepScreenOn still applies.
    val activity = context as? Activity
    val window = activity?.window
    // Toggle de brillo en runtime
    LaunchedEffect(isFullBrightness) {
        window?.let { w ->
            val lp = w.attributes
            lp.screenBrightness = if (isFullBrightness) android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL else android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            w.attributes = lp
        }
    }
    // Keyed on Unit, so it runs once per entry into the screen. The returned dispose handle comes
    // from PresentationDisposeEffect, which receives the same view and window.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        if (isFullBrightness) {
            window?.let { w ->
                val lp = w.attributes
                lp.screenBrightness = android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                w.attributes = lp
            }
        }
        PresentationDisposeEffect(view, window)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    // Toggle tema día/noche + brillo
                    var showThemeMenu by remember { mutableStateOf(false) }
                    Box {
                        IconButton(onClick = { showThemeMenu = true }) {
                            // The icon shows the current theme. The menu below offers the four
                            // combinations of dark/light and full brightness.
                            Icon(if (isDarkReader) Icons.Filled.DarkMode else Icons.Filled.LightMode, contentDescription = "Tema")
                        }
                        DropdownMenu(expanded = showThemeMenu, onDismissRequest = { showThemeMenu = false }) {
                            // setTheme takes the same (dark, full) pair of flags that isDarkReader
                            // and isFullBrightness expose. Each item closes the menu before
                            // applying its pair.
                            DropdownMenuItem(text = { Text(stringResource(R.string.reader_dark)) }, onClick = {
                                showThemeMenu = false
                                presentationViewModel.setTheme(true, false)
                            })
                            DropdownMenuItem(text = { Text(stringResource(R.string.reader_dark_full)) }, onClick = {
                                showThemeMenu = false
                                presentationViewModel.setTheme(true, true)
                            })
                            DropdownMenuItem(text = { Text(stringResource(R.string.reader_light)) }, onClick = {
                                showThemeMenu = false
                                presentationViewModel.setTheme(false, false)
                            })
                            DropdownMenuItem(text = { Text(stringResource(R.string.reader_light_full)) }, onClick = {
                                showThemeMenu = false
                                presentationViewModel.setTheme(false, true)
                            })
                        }
                    }

                    IconButton(onClick = { presentationViewModel.togglePageMode() }) {
                        // The icon and label describe the mode a tap switches to, not the current
                        // one.
                        Icon(if (isPageMode) Icons.Filled.UnfoldMore else Icons.Filled.AutoStories,
                            contentDescription = if (isPageMode) stringResource(R.string.reader_scroll) else stringResource(R.string.reader_page_turn))
                    }

                    if (!isPageMode) {
                        // The speed controls exist only in scroll mode, so this menu state is
                        // discarded whenever page mode is on.
                        var showSpeedMenu by remember { mutableStateOf(false) }
                        val speedNames = listOf(R.string.speed_2 to 1f, R.string.speed_3 to 0.25f, R.string.speed_4 to 0.12f)
                        Box {
                            // A tap while scrolling only pauses. When stopped, a tap opens the
                            // speed menu instead of resuming, so every start goes through a speed
                            // choice.
                            IconButton(onClick = {
                                if (isAutoScrolling) {
                                    isAutoScrolling = false
                                } else {
                                    showSpeedMenu = true
                                }
                            }) {
                                Icon(
                                    if (isAutoScrolling) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                    contentDescription = if (isAutoScrolling) stringResource(R.string.reader_pause) else stringResource(R.string.reader_play)
                                )
                            }
                            DropdownMenu(
                                expanded = showSpeedMenu,
                                onDismissRequest = { showSpeedMenu = false }
                            ) {
                                // The list index gives the level: index 0 → speedLevel 1, up to
                                // index 2 → level 3. Setting the trigger timestamp forces the
                                // scroll effect to relaunch with the new level.
                                speedNames.forEachIndexed { index, (nameRes, _) ->
                                    DropdownMenuItem(
                                        text = { Text(stringResource(nameRes), style = MaterialTheme.typography.bodyMedium) },
                                        onClick = {
                                            showSpeedMenu = false
                                            speedLevel.intValue = index + 1
                                            isAutoScrolling = true
                                            autoScrollTrigger.value = System.currentTimeMillis()
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            )
        },
        bottomBar = {
            Surface(
                modifier = Modifier.navigationBarsPadding(),
                tonalElevation = 3.dp
            ) {
                Column (
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The range 16..40 with 23 steps gives 25 stops, so the font size moves in
                    // whole 1 sp steps.
                    Slider(
                        value = fontSize,
                        onValueChange = { presentationViewModel.updateFontSize(it) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        valueRange = 16f..40f,
                        steps = 23
                    )
                }
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(bgColor)
        ) {
            // Both modes receive the same text and fontSize. Switching mode rebuilds the layout,
            // and scroll or page position is not carried over.
            if (isPageMode) {
                PresentationPageMode(text = text, fontSize = fontSize, textColor = textColor)
            } else {
                PresentationScrollMode(
                    text = text,
                    fontSize = fontSize,
                    textColor = textColor,
                    isAutoScrolling = isAutoScrolling,
                    autoScrollTrigger = autoScrollTrigger,
                    onAutoScrollStopped = { isAutoScrolling = false },
                    bgColor = bgColor,
                    speedLevel = speedLevel.intValue
                )
            }
        }
    }
}

@Composable
private fun PresentationScrollMode(
    text: String,
    fontSize: Float,
    textColor: Color,
    isAutoScrolling: Boolean,
    autoScrollTrigger: MutableState<Long>,
    onAutoScrollStopped: () -> Unit,
    bgColor: Color,
    speedLevel: Int
) {
    // The scroll position lives only as long as scroll mode stays composed.
    val scrollState = rememberScrollState()

    // Multiplicadores de duración por nivel de velocidad
    val speedMultiplier = when (speedLevel) {
        1 -> 1.0f    // lenta: 1x
        2 -> 0.25f   // media: 4x más rápido
        else -> 0.12f // máxima: 8x más rápido
    }

    // Pixels moved per animation step. The speed comes from how long each 10 px step takes, not
    // from a larger step.
    val maxStep = 10

    // Larger fonts get shorter steps. At 16 sp and level 2, (500 + 0 × 8) × 0.25 = 125 ms per 10
    // px. At 40 sp and level 3, (500 − 192) × 0.12 ≈ 37 ms. The floor keeps each step at least 20
    // ms long.
    val stepDurationMs = ((500f + (16f - fontSize) * 8f) * speedMultiplier).coerceAtLeast(20f)

    // Relaunches when scrolling starts or stops, or when a speed is picked. Going to false cancels
    // the running loop.
    LaunchedEffect(isAutoScrolling, autoScrollTrigger.value) {
        if (isAutoScrolling) {
            while (true) {
                val maxScroll = scrollState.maxValue
                // Text shorter than the viewport (maxValue 0), or a scroll already at the bottom,
                // ends auto-scroll. The parent flag is reset so the button shows play again.
                if (maxScroll <= 0 || scrollState.value >= maxScroll) {
                    onAutoScrollStopped()
                    break
                }
                // When a user drag takes over the scroll, the animation throws. The catch waits 50
                // ms, and the loop continues from wherever the user left it. If the effect itself
                // was cancelled, delay throws again and ends the loop.
                try {
                    // The target is clamped so the final step lands exactly on maxValue, which
                    // then trips the stop check above.
                    val target = (scrollState.value + maxStep).coerceAtMost(maxScroll)
                    scrollState.animateScrollTo(
                        target,
                        animationSpec = tween(stepDurationMs.toInt(), 0, LinearEasing),
                    )
                } catch (_: Exception) { delay(50) }
            }
        }
    }

    // Altura de la zona translúcida donde aparece el texto mientras se desliza
    val gradientHeight = 60.dp

    // The fade overlay is a sibling drawn on top of the scrolling Text. Text passes under it
    // instead of being clipped.
    Box(Modifier.fillMaxSize()) {
        // Empty text shows the placeholder string in the muted onSurfaceVariant colour instead of
        // the reader colour.
        Text(
            text = text.ifEmpty { stringResource(R.string.reader_empty) },
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(6.dp),
            color = if (text.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant else textColor,
            fontSize = fontSize.sp,
            lineHeight = (PRESENTATION_LINE_SPACING * fontSize).sp,
        )

        // Tapa translúcida fija abajo — el texto pasa por debajo mientras se desliza
        if (isAutoScrolling) {
            // Shown only while auto-scrolling. It fades from fully transparent background colour
            // to 85% over the bottom 60 dp, softening the edge where new lines enter.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(gradientHeight)
                    .align(Alignment.BottomCenter)
                    .drawBehind {
                        drawRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(bgColor.copy(alpha = 0f), bgColor.copy(alpha = 0.85f)),
                                startY = 0f,
                                endY = size.height,
                            )
                        )
                    }
            )
        }
    }
}

/**
 * Resolves the empty-text string once here and passes plain values down to the content composable.
 */
@Composable
private fun PresentationPageMode(
    text: String,
    fontSize: Float,
    textColor: Color
) {
    val readerEmpty = stringResource(R.string.reader_empty)
    PresentationPageModeContent(text = text, fontSize = fontSize, textColor = textColor, readerEmpty = readerEmpty)
}

@Composable
private fun PresentationPageModeContent(
    text: String,
    fontSize: Float,
    textColor: Color,
    readerEmpty: String
) {
    // Filled by the hidden Text's onTextLayout. It stays null until the first layout, and until
    // then the pager draws nothing.
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    var containerSize by remember { mutableStateOf(IntSize.Zero) }

    val fontSizeSp = fontSize.sp

    val density = LocalDensity.current
    val paddingDp = 32.dp // margen vertical descontado del alto disponible

    // Counts whole lines from the top whose summed heights fit the container height minus 32 dp.
    // With a 1000 px box at density 2.5 (80 px margin) and 48 px lines, 19 lines fit in 920 px,
    // since 20 would need 960. At least 1 line per page, even if a single line is taller than the
    // space.
    val linesPerPage = remember(layoutResult, containerSize) {
        layoutResult?.let { result ->
            val available = containerSize.height.toFloat() - with(density) { paddingDp.toPx() }
            if (available <= 0f || result.lineCount == 0) 1
            else {
                var count = 0
                var h = 0f
                for (i in 0 until result.lineCount) {
                    val lh = result.getLineBottom(i) - result.getLineTop(i)
                    if (h + lh > available) break
                    h += lh
                    count++
                }
                count.coerceAtLeast(1)
            }
        } ?: 1
    }

    // Ceiling division: 100 lines at 19 per page gives (100 + 18) / 19 = 6 pages. Never less than
    // 1.
    val totalPages = remember(layoutResult, linesPerPage) {
        layoutResult?.let { result ->
            ((result.lineCount + linesPerPage - 1) / linesPerPage).coerceAtLeast(1)
        } ?: 1
    }

    // The page count is read through a lambda, so the pager follows totalPages after a relayout
    // changes it.
    val pagerState = rememberPagerState(pageCount = { totalPages })

    // When a larger box or smaller font leaves fewer pages than the current index, the pager jumps
    // back to the first page. Any failure of that jump is ignored.
    LaunchedEffect(totalPages) {
        if (pagerState.currentPage >= totalPages && totalPages > 0) {
            try { pagerState.scrollToPage(0) } catch (_: Exception) {}
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { containerSize = it }
    ) {
        // Texto oculto (solo para layout)
        if (text.isNotEmpty()) {
            // Drawn at near-zero alpha only to get a TextLayoutResult. It uses the same size,
            // padding, font and line height as the pages, so its line breaks and offsets match
            // what each page shows.
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(6.dp)
                    .graphicsLayer { alpha = 0.001f },
                fontSize = fontSizeSp,
                lineHeight = (PRESENTATION_LINE_SPACING * fontSize).sp,
                softWrap = true,
                onTextLayout = { result ->
                    layoutResult = result
                }
            )
        } else {
            // No layout result is produced in this branch, so layoutResult keeps any earlier
            // value. The pager below is not shown for empty text.
            Text(
                text = readerEmpty,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = fontSizeSp,
                lineHeight = (PRESENTATION_LINE_SPACING * fontSize).sp,
            )
        }

        // Pager
        if (text.isNotEmpty()) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { page ->
                val result = layoutResult
                if (result != null) {
                    val startLine = page * linesPerPage
                    val endLine = (startLine + linesPerPage).coerceAtMost(result.lineCount)
                    // This guards pages whose start lies past the end. That can happen briefly
                    // while totalPages and layoutResult are out of step, and such pages stay
                    // blank.
                    if (startLine < result.lineCount) {
                        val startOffset = result.getLineStart(startLine)
                        // Ending at the next page's first character keeps every character on
                        // exactly one page. The last page runs to text.length, so trailing text is
                        // never dropped.
                        val endOffset = if (endLine < result.lineCount) {
                            result.getLineStart(endLine)
                        } else {
                            text.length
                        }
                        val pageText = text.substring(startOffset, endOffset)

                        // Each page can scroll on its own, in case the slice re-wraps taller than
                        // the measured height.
                        Text(
                            text = pageText,
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(6.dp),
                            color = textColor,
                            fontSize = fontSizeSp,
                            lineHeight = (PRESENTATION_LINE_SPACING * fontSize).sp,
                        )
                    }
                }
            }

            // Indicador de página
            if (totalPages > 1) {
                // Shown only with two or more pages. The zero-based pager index is shifted to a
                // one-based page number.
                Text(
                    text = stringResource(R.string.reader_page, pagerState.currentPage + 1, totalPages),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 8.dp),
                    color = textColor.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
