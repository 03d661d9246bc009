/*
 * Annotates the PDF behind one clip with text notes and pen strokes, page by page, and hands the
 * result to the view model to save as a PDF. The clip is looked up by id and its page count and
 * page image are loaded off the main thread. A compositing effect then redraws a display bitmap
 * whenever the page image, that page's annotations or strokes, the open drafts or the selection
 * change. All editing state is created by remember in AnnotatePdfScreen and passed down either as
 * state holders or as setter lambdas, so the helpers write straight into it. A text note or a
 * stroke in progress stays outside the per-page maps until commitDrafts folds it in. Mode
 * switches, the OK buttons and the save button all call commitDrafts first.
 */
package com.calletor.klipsilo.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.PdfAnnotation
import com.calletor.klipsilo.data.repository.PdfStroke
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Annotates a PDF clip: text notes and freehand or straight strokes on its pages, saved through
 * [ClipboardViewModel.saveAnnotatedPdf] as a new PDF clip. Leaving with unsaved changes asks first.
 */
@Composable
fun AnnotatePdfScreen(
    entryId: Long,
    viewModel: ClipboardViewModel,
    onBack: () -> Unit,
) {
    // Used only to look up string resources in this screen and its helpers.
    val context = LocalContext.current
    var entry by remember { mutableStateOf<ClipboardEntry?>(null) }
    // Lets the loading branch tell a lookup still running (spinner) from one that returned null
    // (not-found text).
    var lookupDone by remember { mutableStateOf(false) }
    // Keyed on entryId, so a different id reloads the clip; entry stays null until the lookup
    // returns.
    LaunchedEffect(entryId) {
        entry = viewModel.getClip(entryId)
        lookupDone = true
    }

    // Each page's annotations and strokes; lists are replaced, never edited in place.
    val annotations = remember { mutableStateMapOf<Int, List<PdfAnnotation>>() }
    // Keyed by page index like annotations; commitDrafts files a stroke under the stroke's own
    // pageIndex rather than the page shown.
    val strokes = remember { mutableStateMapOf<Int, List<PdfStroke>>() }
    // annotationMode and drawMode are never switched on together by the toolbar helpers; enabling
    // either one clears the other.
    val annotationMode = remember { mutableStateOf(false) }
    val drawMode = remember { mutableStateOf(false) }
    // Chooses between straight and freehand drawing, and matters only while drawMode is on;
    // turning drawing off leaves it unchanged.
    val straightMode = remember { mutableStateOf(false) }
    // The rendered page as loaded; displayBitmap is this page with the annotations and strokes
    // drawn over it, and is what the Image shows.
    val baseBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val displayBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val pageIndex = remember { mutableIntStateOf(0) }
    val pageCount = remember { mutableIntStateOf(0) }
    // The page height in points; the annotation panel multiplies a draft's sizeFraction by it to
    // show a point size, and 0 means not known yet.
    val pageHeightPt = remember { mutableFloatStateOf(0f) }
    // Zoom and pan applied through graphicsLayer; the page-change helpers reset them to 1, 0 and
    // 0.
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    val draft = remember { mutableStateOf<DraftAnnotation?>(null) }
    // -1 means no annotation is selected; movingIndex uses the same convention for the box being
    // dragged.
    val selectedIndex = remember { mutableIntStateOf(-1) }
    val movingIndex = remember { mutableIntStateOf(-1) }
    val movingDraft = remember { mutableStateOf(false) }
    val draftStroke = remember { mutableStateOf<PdfStroke?>(null) }
    // Pen width as a fraction, matching PdfStroke.widthFraction; 0.003 lies inside the stroke
    // slider's 0.001 to 0.02 range.
    val strokeWidth = remember { mutableFloatStateOf(0.003f) }
    // Opaque black as an ARGB int, the same value as the first preset swatch in StrokePanel.
    val strokeColor = remember { mutableIntStateOf(0xFF000000.toInt()) }
    // Turned on by the stroke OK button and turned off again 1.5 s later by the effect further
    // down.
    val strokeSavedFlash = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showClearStrokesConfirm = remember { mutableStateOf(false) }
    // Opened by the back button or by system back while there are unsaved changes.
    val showExitWarning = remember { mutableStateOf(false) }
    // Set once a save has started, so the exit dialog then speaks of discarding later changes.
    val generatedPdf = remember { mutableStateOf(false) }

    // A null path, from a missing entry or a clip without a file, skips both loading effects
    // below.
    val filePath = entry?.filePath
    // Keyed on the path only, so the page count is read once per file and not again on page turns.
    LaunchedEffect(filePath) {
        if (filePath != null) pageCount.intValue = withContext(Dispatchers.IO) { PdfPageCountTask(filePath)() }
    }
    // Reruns on every page turn; setting baseBitmap then restarts the compositing effect below.
    LaunchedEffect(filePath, pageIndex.intValue) {
        if (filePath != null) {
            // The image and the height are loaded one after the other on the IO dispatcher, so the
            // new image can appear before pageHeightPt changes.
            baseBitmap.value = withContext(Dispatchers.IO) { loadRenderedPage(filePath, pageIndex) }
            pageHeightPt.floatValue = withContext(Dispatchers.IO) { loadPageHeight(filePath, pageIndex) }
        }
    }
    // The page as shown: its annotations with the open draft in place of the one it edits (the
    // draft, or else the selected or dragged box, outlined) and its strokes plus the one being drawn.
    val page = pageIndex.intValue
    // Any change to a key cancels the composite still running and starts a new one, so only the
    // newest state lands in displayBitmap.
    LaunchedEffect(baseBitmap.value, annotations[page], strokes[page], draft.value, draftStroke.value, selectedIndex.intValue, movingIndex.intValue) {
        // Until a page image exists nothing is drawn and displayBitmap keeps its last value.
        val base = baseBitmap.value ?: return@LaunchedEffect
        // A copy, so putting the draft in for display never changes the list stored in
        // annotations.
        val shown = annotations[page].orEmpty().toMutableList()
        // Selection wins over dragging; the value stays null when both are -1.
        var highlight = selectedIndex.intValue.takeIf { it >= 0 } ?: movingIndex.intValue.takeIf { it >= 0 }
        draft.value?.let { d ->
            val at = d.editingIndex?.takeIf { it < shown.size }
            if (at != null) shown[at] = d.toPdfAnnotation(page) else shown.add(d.toPdfAnnotation(page))
            // Example: with notes at 0 and 1, a draft editing 1 replaces slot 1 and highlights 1,
            // while a new draft is appended at 2 and highlights 2.
            highlight = at ?: shown.lastIndex
        }
        // A stroke in progress is only shown on the page it belongs to.
        val shownStrokes = strokes[page].orEmpty() + listOfNotNull(draftStroke.value?.takeIf { it.pageIndex == page })
        // Compositing runs on the Default dispatcher because it is CPU work on the bitmap, not IO.
        displayBitmap.value = withContext(Dispatchers.Default) { drawDisplay(base, shown, shownStrokes, highlight) }
    }

    // Pages whose lists were emptied by deletes count as clean, so deleting every note and stroke
    // makes the screen leave without asking.
    val dirty = annotations.values.any { it.isNotEmpty() } || strokes.values.any { it.isNotEmpty() } ||
        draft.value != null || draftStroke.value != null
    // While clean, system back is not intercepted and the usual back handling applies.
    BackHandler(enabled = dirty) { showExitWarning.value = true }

    // A successful save asks to leave.
    val navigateBack by viewModel.navigateBack.collectAsState()
    // Keyed on the flag value, so it fires when the flag turns true; the flag is handed back to
    // the view model before leaving.
    LaunchedEffect(navigateBack) {
        if (navigateBack) {
            viewModel.clearNavigateBack()
            onBack()
        }
    }
    val isConverting by viewModel.isConverting.collectAsState()
    // A latch: once a conversion has started generatedPdf stays true for the rest of this screen,
    // which switches the exit dialog's wording.
    LaunchedEffect(isConverting) {
        if (isConverting) generatedPdf.value = true
    }
    // Setting the flag to false ends this run, and a new true value restarts the 1.5 s timer.
    LaunchedEffect(strokeSavedFlash.value) {
        if (strokeSavedFlash.value) {
            delay(1500)
            strokeSavedFlash.value = false
        }
    }

    // A local copy, so the null checks below can smart-cast it.
    val current = entry
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(context.getString(R.string.tool_annotate_pdf)) },
                navigationIcon = { AnnotatePdfBackButton(dirty, onBack, showExitWarning, context) },
                actions = {
                    if (current != null) {
                        // The save action only exists once the clip has loaded.
                        SaveAnnotatedPdfButton(viewModel, current, annotations, strokes, draft, pageIndex, draftStroke, context)
                    }
                },
            )
        },
    ) { padding ->
        if (current == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // The spinner shows while the lookup runs; a null result after that shows the
                // not-found text.
                if (lookupDone) Text(context.getString(R.string.clip_not_found)) else CircularProgressIndicator()
            }
        } else {
            // Every state holder is passed in by reference, so the content and its helpers write
            // into the same state this screen owns.
            annotatePdfScreenContent(
                strokes, annotationMode, drawMode, straightMode, baseBitmap, pageIndex, annotations, scale,
                offsetX, offsetY, draft, selectedIndex, movingIndex, movingDraft, draftStroke, strokeWidth,
                strokeColor, displayBitmap, context, pageCount, showDeleteConfirm, pageHeightPt,
                strokeSavedFlash, showClearStrokesConfirm, padding,
            )
        }
    }

    // The dialog is only composed while its flag is true; the confirm and cancel buttons both
    // clear the flag.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { dismissDeleteConfirm(showDeleteConfirm) },
            title = { DeleteLabel(context) },
            text = { DeleteConfirmText(context) },
            confirmButton = { DeleteButton(annotations, pageIndex, selectedIndex, showDeleteConfirm, context) },
            dismissButton = { CancelDeleteButton(showDeleteConfirm, context) },
        )
    }
    // Confirming clears the strokes of every page, not just the page shown.
    if (showClearStrokesConfirm.value) {
        AlertDialog(
            onDismissRequest = { hideClearConfirm(showClearStrokesConfirm) },
            title = { clearAllStrokesText(context) },
            text = { clearAllStrokesConfirmText(context) },
            confirmButton = { clearStrokesButton(strokes, showClearStrokesConfirm, context) },
            dismissButton = { cancelClearStrokesButton(showClearStrokesConfirm, context) },
        )
    }
    // The title and message come from generatedPdf; Discard calls onBack directly.
    if (showExitWarning.value) {
        AlertDialog(
            onDismissRequest = { hideExitWarning(showExitWarning) },
            title = { exitDialogText(context, generatedPdf) },
            text = { exitDialogMessage(context, generatedPdf) },
            confirmButton = { exitButton(onBack, context) },
            dismissButton = { CancelExitWarningButton(showExitWarning, context) },
        )
    }
}

// Back button of the top bar: asks before leaving while there are unsaved changes.
@Composable
private fun AnnotatePdfBackButton(
    dirty: Boolean,
    onNavigateBack: () -> Unit,
    showExitWarning: MutableState<Boolean>,
    context: Context
) {
    // Same check as the system BackHandler, so the toolbar arrow and system back behave alike.
    IconButton(onClick = {
        if (dirty) {
            showExitWarning.value = true
        } else {
            onNavigateBack()
        }
    }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = context.getString(R.string.back))
    }
}

// Save action of the top bar: commits pending drafts, then saves all pages' annotations and strokes.
@Composable
private fun RowScope.SaveAnnotatedPdfButton(
    viewModel: ClipboardViewModel,
    entry: ClipboardEntry,
    annotations: SnapshotStateMap<Int, List<PdfAnnotation>>,
    strokes: SnapshotStateMap<Int, List<PdfStroke>>,
    draft: MutableState<DraftAnnotation?>,
    pageIndex: MutableIntState,
    draftStroke: MutableState<PdfStroke?>,
    context: Context
) {
    // Drafts are committed first so an unfinished note or stroke is included; then every page's
    // list is flattened into one list in the map's iteration order.
    IconButton(onClick = {
        commitDrafts(annotations, strokes, draft, pageIndex, draftStroke)
        val all = mutableListOf<PdfAnnotation>().apply { annotations.values.forEach { addAll(it) } }
        val allDrawings = mutableListOf<PdfStroke>().apply { strokes.values.forEach { addAll(it) } }
        viewModel.saveAnnotatedPdf(entry, all, allDrawings)
    }, enabled = entry.filePath != null) {
        // The button is disabled when the clip has no file path.
        Icon(
            Icons.Filled.PictureAsPdf,
            contentDescription = context.getString(R.string.save_pdf),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/*
 * One section of the PDF annotation screen's composable tree.
 * It lays out the page canvas with its gesture handling, the tool row with the
 * annotation and drawing controls, and the panels that edit drafts and strokes.
 */
@Composable
private fun annotatePdfScreenContent(
    strokes: SnapshotStateMap<Int, List<PdfStroke>>,
    annotationMode: MutableState<Boolean>,
    drawMode: MutableState<Boolean>,
    straightMode: MutableState<Boolean>,
    baseBitmap: MutableState<Bitmap?>,
    pageIndex: MutableIntState,
    annotations: SnapshotStateMap<Int, List<PdfAnnotation>>,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    draft: MutableState<DraftAnnotation?>,
    selectedIndex: MutableIntState,
    movingIndex: MutableIntState,
    movingDraft: MutableState<Boolean>,
    draftStroke: MutableState<PdfStroke?>,
    strokeWidth: MutableFloatState,
    strokeColor: MutableIntState,
    displayBitmap: MutableState<Bitmap?>,
    context: Context,
    pageCount: MutableIntState,
    showDeleteConfirm: MutableState<Boolean>,
    pageHeightPt: MutableFloatState,
    strokeSavedFlash: MutableState<Boolean>,
    showClearStrokesConfirm: MutableState<Boolean>,
    padding: PaddingValues
) {
    // The page area takes all leftover height through weight(1f), and the tool rows and panels
    // stack below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
    ) {
        // PDF page area (fills available space).
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .pointerInput(annotationMode.value, drawMode.value, straightMode.value, baseBitmap.value, pageIndex.intValue) {
                    // The keys restart the gesture handler whenever the mode, page image or page
                    // changes, so it never acts on a stale mode or page.
                    annotatePdfPointerInput(annotationMode, annotations, baseBitmap, scale, offsetX, offsetY, pageIndex, draft, selectedIndex, movingIndex, movingDraft, drawMode, draftStroke, strokeWidth, strokeColor, straightMode)
                }
        ) {
            // Zoom and pan act only on the drawing layer; the outer box clips to bounds so a
            // zoomed page stays inside its area.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale.floatValue,
                        scaleY = scale.floatValue,
                        translationX = offsetX.floatValue,
                        translationY = offsetY.floatValue
                    )
            ) {
                // Nothing is shown until the first composite is ready; ContentScale.Fit keeps the
                // page's aspect ratio.
                displayBitmap.value?.let { bmp ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        filterQuality = FilterQuality.High
                    )
                }
            }
        }
        // Pager controls row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Brings the minimum touch target down to 40 dp, the size CompactIconButton draws, so
            // the row stays compact.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 40.dp) {
                toolbarActions(
                    context = context,
                    pageCount = pageCount,
                    pageIndex = pageIndex,
                    offsetX = offsetX,
                    offsetY = offsetY,
                    scale = scale,
                    annotationMode = annotationMode,
                    commitDrafts = { commitDrafts(annotations, strokes, draft, pageIndex, draftStroke) },
                    selectedIndex = selectedIndex,
                    showDeleteConfirm = showDeleteConfirm,
                    drawMode = drawMode,
                    straightMode = straightMode
                )
            }
        }

        // Actions for an existing annotation that is selected while no draft is open.
        if (annotationMode.value && selectedIndex.intValue >= 0 && draft.value == null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Edit copies the selected note into a draft that remembers its slot and clears
                // the selection, so this row gives way to the annotation panel.
                TextButton(onClick = {
                    loadSelectedAnnotationIntoDraft(annotations, pageIndex.intValue, selectedIndex.intValue, { selectedIndex.intValue = it }, { draft.value = it })
                }) {
                    editLabel(context)
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Delete only opens the confirm dialog; DeleteButton does the removal.
                TextButton(onClick = { showDeleteConfirmOnClick { showDeleteConfirm.value = it } }) {
                    deleteLabelContent(context)
                }
            }
        }

        // Annotation controls when an annotation draft is active.
        if (annotationMode.value && draft.value != null) {
            // The enclosing condition has already checked that draft is not null.
            val d = draft.value!!
            // Example: sizeFraction 0.02 on a 792 pt page gives 15.84, shown as "16 pt"; before
            // the height loads the label reads "0 pt".
            val pointSize = if (pageHeightPt.floatValue > 0f) {
                (d.sizeFraction * pageHeightPt.floatValue)
            } else 0f
            // OK commits the draft into the current page; the remove button deletes the note being
            // edited and drops the draft.
            AnnotationPanel(
                draft = d,
                pointSize = pointSize,
                onDraftChange = { updated -> onDraftChange(draft, updated) },
                onOk = { commitDraftsClick(annotations, strokes, draft, pageIndex, draftStroke) },
                onRemove = { clearEditingAnnotation(annotations, draft, pageIndex) }
            )
        }

        // Stroke controls when in draw mode.
        if (drawMode.value) {
            // The panel's Done button is enabled only while a stroke is in progress.
            val hasDraftStroke = draftStroke.value != null
            // True when any page has an entry in the map, so Clear all stays enabled as long as
            // any page has an entry.
            val hasStrokes = strokes.isNotEmpty()
            // Thickness and colour changes also update the stroke in progress, so it redraws at
            // once.
            val currentStrokeWidth = strokeWidth.floatValue
            val currentStrokeColor = strokeColor.intValue
            // OK commits all drafts and turns on the saved flash for 1.5 s.
            StrokePanel(
                hasDraft = hasDraftStroke,
                hasStrokes = hasStrokes,
                thickness = currentStrokeWidth,
                color = currentStrokeColor,
                onThicknessChange = { onStrokeWidthChange(strokeWidth, draftStroke, it) },
                onColorChange = { onStrokeColorChange(strokeColor, draftStroke, it) },
                onOk = { commitAndFlashSaved(annotations, strokes, draft, pageIndex, draftStroke, strokeSavedFlash) },
                onClearAll = { showClearConfirm(showClearStrokesConfirm) },
                saved = strokeSavedFlash.value
            )
        }
    }
}

/**
 * Builds the tool row: page arrows and a page label for documents with more than one page, then a
 * spacer, then the text, straight-line and freehand toggles, which each commit drafts before
 * switching.
 */
@Composable
internal fun RowScope.toolbarActions(
    context: Context,
    pageCount: MutableIntState,
    pageIndex: MutableIntState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    scale: MutableFloatState,
    annotationMode: MutableState<Boolean>,
    commitDrafts: () -> Unit,
    selectedIndex: MutableIntState,
    showDeleteConfirm: MutableState<Boolean>,
    drawMode: MutableState<Boolean>,
    straightMode: MutableState<Boolean>
) {
    // Page navigation is only shown for multi-page documents
    if (pageCount.intValue > 1) {
        // Disabled on the first page; goToPreviousPage also checks the bound itself.
        CompactIconButton(
            onClick = {
                goToPreviousPage(
                    pageIndex.intValue,
                    { pageIndex.intValue = it },
                    { offsetX.floatValue = it },
                    { offsetY.floatValue = it },
                    { scale.floatValue = it },
                )
            },
            icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = null,
            enabled = pageIndex.intValue > 0,
        )
        Spacer(Modifier.width(4.dp))
        // Shown one-based: index 0 of 3 pages reads "1 / 3".
        Text(
            "${pageIndex.intValue + 1} / ${pageCount.intValue}",
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.width(4.dp))
        // Disabled on the last page: with 3 pages, index 2 is not below 3 - 1.
        CompactIconButton(
            onClick = {
                goToNextPage(
                    pageIndex.intValue,
                    pageCount.intValue,
                    { pageIndex.intValue = it },
                    { offsetX.floatValue = it },
                    { offsetY.floatValue = it },
                    { scale.floatValue = it },
                )
            },
            icon = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            enabled = pageIndex.intValue < pageCount.intValue - 1,
        )
    }
    // Pushes the tool toggles to the right-hand end of the row.
    Spacer(Modifier.weight(1f))
    // The same Edit icon acts as Done while annotating and as Add text otherwise, and the
    // described action switches with it.
    if (annotationMode.value) {
        CompactIconButton(
            onClick = {
                finishEditing(
                    commitDrafts,
                    { annotationMode.value = it },
                    { selectedIndex.intValue = it },
                    { showDeleteConfirm.value = it },
                )
            },
            icon = Icons.Filled.Edit,
            contentDescription = context.getString(R.string.done),
            active = annotationMode.value,
        )
    } else {
        CompactIconButton(
            onClick = {
                startTextAnnotation(
                    commitDrafts,
                    { annotationMode.value = it },
                    { drawMode.value = it },
                )
            },
            icon = Icons.Filled.Edit,
            contentDescription = context.getString(R.string.add_text_annotation),
            active = annotationMode.value,
        )
    }
    Spacer(Modifier.width(8.dp))
    // Highlighted only while drawing in straight mode.
    CompactIconButton(
        onClick = {
            toggleStraightLine(
                commitDrafts,
                drawMode.value,
                straightMode.value,
                { drawMode.value = it },
                { straightMode.value = it },
                { annotationMode.value = it },
                { selectedIndex.intValue = it },
            )
        },
        icon = Icons.Filled.ShowChart,
        contentDescription = context.getString(R.string.straight_line),
        active = drawMode.value && straightMode.value,
    )
    Spacer(Modifier.width(8.dp))
    // Highlighted only while drawing in freehand mode.
    CompactIconButton(
        onClick = {
            toggleFreehand(
                commitDrafts,
                drawMode.value,
                straightMode.value,
                { drawMode.value = it },
                { straightMode.value = it },
                { annotationMode.value = it },
                { selectedIndex.intValue = it },
            )
        },
        icon = Icons.Filled.Gesture,
        contentDescription = context.getString(R.string.freehand),
        active = drawMode.value && !straightMode.value,
    )
}

/**
 * Moves back one page and resets zoom and pan so the new page starts unzoomed; on the first page
 * it does nothing at all.
 */
internal fun goToPreviousPage(
    pageIndex: Int,
    setPageIndex: (Int) -> Unit,
    setOffsetX: (Float) -> Unit,
    setOffsetY: (Float) -> Unit,
    setScale: (Float) -> Unit,
) {
    if (pageIndex > 0) {
        setPageIndex(pageIndex - 1)
        setOffsetX(0f)
        setOffsetY(0f)
        setScale(1f)
    }
}

/**
 * Moves forward one page with the same reset; example: with 3 pages, index 1 becomes 2, and index
 * 2 stays put.
 */
internal fun goToNextPage(
    pageIndex: Int,
    pageCount: Int,
    setPageIndex: (Int) -> Unit,
    setOffsetX: (Float) -> Unit,
    setOffsetY: (Float) -> Unit,
    setScale: (Float) -> Unit,
) {
    if (pageIndex < pageCount - 1) {
        setPageIndex(pageIndex + 1)
        setOffsetX(0f)
        setOffsetY(0f)
        setScale(1f)
    }
}

/**
 * Commits before leaving annotation mode so an open note is kept, then clears the selection and
 * any pending delete dialog.
 */
internal fun finishEditing(
    commitDrafts: () -> Unit,
    setAnnotationMode: (Boolean) -> Unit,
    setSelectedIndex: (Int) -> Unit,
    setShowDeleteConfirm: (Boolean) -> Unit,
) {
    commitDrafts()
    setAnnotationMode(false)
    setSelectedIndex(-1)
    setShowDeleteConfirm(false)
}

/**
 * Commits first, then enters annotation mode and stops drawing so the two modes never run
 * together.
 */
internal fun startTextAnnotation(
    commitDrafts: () -> Unit,
    setAnnotationMode: (Boolean) -> Unit,
    setDrawMode: (Boolean) -> Unit,
) {
    commitDrafts()
    setAnnotationMode(true)
    setDrawMode(false)
}

/**
 * Pressed while already drawing straight lines, it turns drawing off; otherwise it switches to
 * straight drawing, leaves annotation mode and clears the selection.
 */
internal fun toggleStraightLine(
    commitDrafts: () -> Unit,
    drawMode: Boolean,
    straightMode: Boolean,
    setDrawMode: (Boolean) -> Unit,
    setStraightMode: (Boolean) -> Unit,
    setAnnotationMode: (Boolean) -> Unit,
    setSelectedIndex: (Int) -> Unit,
) {
    // Commits before switching, so a stroke in progress keeps the mode it was drawn in.
    commitDrafts()
    // Example: drawMode true and straightMode false means freehand, so this press moves to
    // straight lines instead of turning drawing off.
    if (drawMode && straightMode) {
        setDrawMode(false)
    } else {
        setDrawMode(true)
        setStraightMode(true)
        setAnnotationMode(false)
        setSelectedIndex(-1)
    }
}

/**
 * The freehand twin of toggleStraightLine: a press while drawing freehand turns drawing off, and
 * any other press switches to freehand.
 */
internal fun toggleFreehand(
    commitDrafts: () -> Unit,
    drawMode: Boolean,
    straightMode: Boolean,
    setDrawMode: (Boolean) -> Unit,
    setStraightMode: (Boolean) -> Unit,
    setAnnotationMode: (Boolean) -> Unit,
    setSelectedIndex: (Int) -> Unit,
) {
    commitDrafts()
    if (drawMode && !straightMode) {
        setDrawMode(false)
    } else {
        setDrawMode(true)
        setStraightMode(false)
        setAnnotationMode(false)
        setSelectedIndex(-1)
    }
}

/**
 * Copies the selected note into a draft whose editingIndex records its slot, so commitDrafts later
 * replaces that slot instead of appending.
 */
internal fun loadSelectedAnnotationIntoDraft(
    annotations: Map<Int, List<PdfAnnotation>>,
    pageIndex: Int,
    selectedIndex: Int,
    setSelectedIndex: (Int) -> Unit,
    setDraft: (DraftAnnotation?) -> Unit,
) {
    // A page without an entry counts as empty, and a missing index leaves the draft unchanged.
    val pageAnnotations = annotations[pageIndex] ?: emptyList()
    pageAnnotations.getOrNull(selectedIndex)?.let { sel ->
        setDraft(
            DraftAnnotation(
                text = sel.text,
                sizeFraction = sel.sizeFraction,
                xFraction = sel.xFraction,
                yFraction = sel.yFraction,
                editingIndex = selectedIndex,
                color = sel.color,
            )
        )
    }
    // The selection is cleared even when nothing was loaded.
    setSelectedIndex(-1)
}

@Composable
internal fun RowScope.editLabel(context: Context) {
    Text(context.getString(R.string.edit))
}

/**
 * Always sets the flag to true; the caller passes the setter.
 */
internal fun showDeleteConfirmOnClick(setter: (Boolean) -> Unit) {
    setter(true)
}

// Button labels, click handlers and dialog texts used by the annotation
// screen's delete, clear-strokes, cancel and exit dialogs.
@Composable
private fun RowScope.deleteLabelContent(context: Context) {
    Text(context.getString(R.string.delete), color = MaterialTheme.colorScheme.error)
}

/**
 * The panel hands over a changed copy of the draft, which replaces the whole value and so restarts
 * the compositing effect.
 */
private fun onDraftChange(draft: MutableState<DraftAnnotation?>, newDraft: DraftAnnotation) {
    draft.value = newDraft
}

/**
 * Commits both drafts even though only the text panel's OK calls this.
 */
private fun commitDraftsClick(annotations: SnapshotStateMap<Int, List<PdfAnnotation>>, strokes: SnapshotStateMap<Int, List<PdfStroke>>, draft: MutableState<DraftAnnotation?>, pageIndex: MutableIntState, draftStroke: MutableState<PdfStroke?>) {
    commitDrafts(annotations, strokes, draft, pageIndex, draftStroke)
}

// Removes the annotation being edited (if any) from the current page, then drops the draft.
private fun clearEditingAnnotation(annotations: SnapshotStateMap<Int, List<PdfAnnotation>>, draft: MutableState<DraftAnnotation?>, pageIndex: MutableIntState) {
    // Only a draft that edits an existing note removes anything, and an index past the end removes
    // nothing; a new note's draft is just dropped.
    draft.value?.let { d ->
        if (d.editingIndex != null) {
            val existing = annotations[pageIndex.intValue].orEmpty().toMutableList()
            if (d.editingIndex < existing.size) {
                existing.removeAt(d.editingIndex)
                annotations[pageIndex.intValue] = existing
            }
        }
    }
    // The draft is cleared in every case, so the panel closes.
    draft.value = null
}

/**
 * Also applied to the stroke in progress; with no stroke open, copy is never called and the value
 * stays null.
 */
private fun onStrokeWidthChange(strokeWidth: MutableFloatState, draftStroke: MutableState<PdfStroke?>, width: Float) {
    strokeWidth.floatValue = width
    draftStroke.value = draftStroke.value?.copy(widthFraction = width)
}

/**
 * Same pattern as the width: the pen colour changes, and so does the stroke in progress if there
 * is one.
 */
private fun onStrokeColorChange(strokeColor: MutableIntState, draftStroke: MutableState<PdfStroke?>, color: Int) {
    strokeColor.intValue = color
    draftStroke.value = draftStroke.value?.copy(color = color)
}

/**
 * The flash is set even if commitDrafts had nothing to commit.
 */
private fun commitAndFlashSaved(annotations: SnapshotStateMap<Int, List<PdfAnnotation>>, strokes: SnapshotStateMap<Int, List<PdfStroke>>, draft: MutableState<DraftAnnotation?>, pageIndex: MutableIntState, draftStroke: MutableState<PdfStroke?>, strokeSavedFlash: MutableState<Boolean>) {
    commitDrafts(annotations, strokes, draft, pageIndex, draftStroke)
    strokeSavedFlash.value = true
}

private fun showClearConfirm(showClearStrokesConfirm: MutableState<Boolean>) {
    showClearStrokesConfirm.value = true
}

private fun hideClearConfirm(showClearStrokesConfirm: MutableState<Boolean>) {
    showClearStrokesConfirm.value = false
}

@Composable
private fun clearAllStrokesText(context: Context) {
    Text(context.getString(R.string.clear_all_strokes))
}

@Composable
private fun clearAllStrokesConfirmText(context: Context) {
    Text(context.getString(R.string.clear_all_strokes_confirm))
}

@Composable
private fun clearStrokesButton(
    strokes: SnapshotStateMap<Int, List<PdfStroke>>,
    showClearStrokesConfirm: MutableState<Boolean>,
    context: Context
) {
    // Empties the whole map, removing strokes on every page, then closes the dialog.
    TextButton(onClick = {
        strokes.clear()
        showClearStrokesConfirm.value = false
    }) {
        Text(context.getString(R.string.delete), color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun cancelClearStrokesButton(showClearStrokesConfirm: MutableState<Boolean>, context: Context) {
    TextButton(onClick = { showClearStrokesConfirm.value = false }) {
        Text(context.getString(R.string.cancel))
    }
}

private fun hideExitWarning(showExitWarning: MutableState<Boolean>) {
    showExitWarning.value = false
}

@Composable
private fun exitDialogText(context: Context, generatedPdf: MutableState<Boolean>) {
    // Before any save has started the title warns that no PDF was made; after that it speaks of
    // discarding changes.
    Text(if (generatedPdf.value) context.getString(R.string.discard_changes) else context.getString(R.string.pdf_not_generated))
}

@Composable
private fun exitDialogMessage(context: Context, generatedPdf: MutableState<Boolean>) {
    Text(if (generatedPdf.value) context.getString(R.string.discard_changes_message) else context.getString(R.string.pdf_not_generated_message))
}

@Composable
private fun exitButton(onNavigateBack: () -> Unit, context: Context) {
    // Leaves at once; the unsaved notes and strokes are not committed or saved.
    TextButton(onClick = onNavigateBack) {
        Text(context.getString(R.string.discard))
    }
}

// Dialog button and label helpers for the annotation screen, plus the compact icon button.
@Composable
private fun CancelExitWarningButton(showExitWarning: MutableState<Boolean>, context: Context) {
    // Only closes the dialog; the edits stay as they are.
    TextButton(onClick = { hideExitWarning(showExitWarning) }) {
        Text(context.getString(R.string.cancel))
    }
}

private fun dismissDeleteConfirm(showDeleteConfirm: MutableState<Boolean>) {
    showDeleteConfirm.value = false
}

@Composable
private fun DeleteLabel(context: Context) = Text(context.getString(R.string.delete))

@Composable
private fun DeleteConfirmText(context: Context) = Text(context.getString(R.string.delete_annotation_confirm))

@Composable
private fun DeleteButton(
    annotations: SnapshotStateMap<Int, List<PdfAnnotation>>,
    pageIndex: MutableIntState,
    selectedIndex: MutableIntState,
    showDeleteConfirm: MutableState<Boolean>,
    context: Context
) {
    // Removes the selected annotation from the current page. A page with no entry counts as empty. An
    // out-of-range index, such as -1 when nothing is selected, removes nothing and writes nothing
    // back.
    TextButton(onClick = {
        val current = annotations[pageIndex.intValue] ?: emptyList()
        val list = current.toMutableList()
        if (selectedIndex.intValue >= 0 && selectedIndex.intValue < list.size) {
            // Only reached when the index is in range, so removeAt cannot throw here.
            list.removeAt(
                selectedIndex.intValue
            )
            // A new list is written back, and the map change is what restarts the compositing
            // effect.
            annotations[pageIndex.intValue] = list
        }
        selectedIndex.intValue = -1
        dismissDeleteConfirm(showDeleteConfirm)
    }) {
        Text(context.getString(R.string.delete), color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun CancelDeleteButton(showDeleteConfirm: MutableState<Boolean>, context: Context) {
    TextButton(onClick = { dismissDeleteConfirm(showDeleteConfirm) }) {
        Text(context.getString(R.string.cancel))
    }
}

@Composable
private fun CompactIconButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String?,
    enabled: Boolean = true,
    active: Boolean = false
) {
    // Sized to 40 dp to match the minimum touch size set for the tool row; active buttons fill
    // with the primary colour.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(40.dp)
            .background(
                if (active) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
                shape = CircleShape
            )
    ) {
        // The icon colour follows active so it stays readable on either background.
        Icon(
            icon,
            contentDescription = contentDescription,
            tint = if (active) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/*
 * The annotation panel: text field, size slider, colour swatches and the
 * buttons that apply or remove an annotation.
 */
@Composable
private fun AnnotationPanel(
    draft: DraftAnnotation,
    pointSize: Float,
    onDraftChange: (DraftAnnotation) -> Unit,
    onOk: () -> Unit,
    onRemove: () -> Unit,
) {
    // Used only to look up string resources.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each keystroke produces a changed copy of the draft, which redraws the page preview.
            OutlinedTextField(
                value = draft.text,
                onValueChange = { onDraftChange(draft.copy(text = it)) },
                modifier = Modifier.weight(1f),
                placeholder = { Text(context.getString(R.string.enter_text)) },
            )
            Spacer(Modifier.width(4.dp))
            // OK commits through commitDrafts, which drops a draft whose text is blank.
            IconButton(onClick = onOk) { OkIcon(context) }
            // Remove is only offered when the draft edits an existing note; a new note is closed
            // with OK.
            if (draft.editingIndex != null) {
                TextButton(onClick = onRemove) {
                    Icon(Icons.Filled.Delete, context.getString(R.string.remove), modifier = Modifier.size(18.dp))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.FormatSize, contentDescription = context.getString(R.string.font_size),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(8.dp))
            // 8 steps split 0.005 to 0.05 into 9 equal gaps, so the slider snaps to 0.005, 0.010
            // and so on up to 0.050.
            Slider(
                value = draft.sizeFraction,
                onValueChange = { onDraftChange(draft.copy(sizeFraction = it)) },
                valueRange = 0.005f..0.05f,
                steps = 8,
                modifier = Modifier.weight(1f),
            )
            // Swatches compare android.graphics.Color ints with draft.color, so only exact matches
            // show as selected.
            listOf(
                android.graphics.Color.BLACK to Color.Black,
                android.graphics.Color.WHITE to Color.White,
                android.graphics.Color.RED to Color.Red,
            ).forEach { (colorInt, colorValue) ->
                val selected = draft.color == colorInt
                Box(
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(colorValue)
                        .border(
                            width = if (selected) 2.dp else 1.dp,
                            color = if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            shape = CircleShape,
                        )
                        .clickable { onDraftChange(draft.copy(color = colorInt)) },
                )
            }
            Spacer(Modifier.width(8.dp))
            // The point size is rounded to a whole number with US formatting, so 15.84 shows as
            // "16 pt".
            Text(
                text = String.format(Locale.US, "%.0f pt", pointSize),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

// Stroke settings panel: clear and done buttons, saved label, thickness preview and slider,
// and colour swatches.
@Composable
private fun StrokePanel(
    hasDraft: Boolean,
    hasStrokes: Boolean,
    thickness: Float,
    color: Int,
    onThicknessChange: (Float) -> Unit,
    onColorChange: (Int) -> Unit,
    onOk: () -> Unit,
    onClearAll: () -> Unit,
    saved: Boolean,
) {
    // Used only to look up string resources.
    val context = LocalContext.current
    // Preset pen colours (ARGB ints).
    val colors = listOf(
        Pair(0xFF000000.toInt(), Color.Black),
        Pair(0xFFFFFFFF.toInt(), Color.White),
        Pair(0xFFFF0000.toInt(), Color.Red),
    )
    // A colour that matches no preset falls back to black; the preview square below is thickness ×
    // 2000 dp, so 0.003 gives 6 dp, 0.02 gives 40 dp, and the minimum is 2 dp.
    val selectedColor = colors.firstOrNull { it.first == color }?.second ?: Color.Black

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top row: Clear all on the left, and the saved label and Done on the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Clear all strokes
            TextButton(onClick = onClearAll, enabled = hasStrokes) {
                // Opens the confirm dialog and does not clear anything by itself.
                ClearAllStrokesLabel(context)
            }
            Spacer(Modifier.weight(1f))
            // Save confirmation
            if (saved) {
                // Shown for the 1.5 s that strokeSavedFlash stays on.
                Text(
                    context.getString(R.string.stroke_saved),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.width(8.dp))
            }
            // OK button — commit current drawing
            IconButton(
                onClick = onOk,
                enabled = hasDraft,
            ) {
                // Enabled only while a stroke is in progress.
                Text(context.getString(R.string.done))
            }
        }
        // Thickness row: preview box + slider
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Thickness preview
            Box(
                Modifier
                    .size((thickness * 2000f).dp.coerceAtLeast(2.dp))
                    .background(selectedColor)
                    .border(1.dp, MaterialTheme.colorScheme.onSurfaceVariant)
            )
            // The thickness slider's 9 steps split 0.001 to 0.02 into 10 gaps of 0.0019, giving
            // 0.001, 0.0029, and so on up to 0.02.
            Spacer(Modifier.width(8.dp))
            // Thickness slider
            Slider(
                value = thickness,
                onValueChange = onThicknessChange,
                modifier = Modifier.weight(1f),
                valueRange = 0.001f..0.02f,
                steps = 9,
            )
            // Color swatches
            for ((argb, swatch) in colors) {
                // Exact ARGB match against the current pen colour.
                val selected = color == argb
                // A swatch tap goes through onColorChange, which also recolours the stroke in
                // progress.
                Box(
                    Modifier
                        .padding(horizontal = 3.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(swatch)
                        .border(
                            if (selected) 2.dp else 1.dp,
                            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            CircleShape
                        )
                        .clickable { onColorChange(argb) }
                )
            }
        }
    }
}

/**
 * The page index comes from the caller because the draft does not store one.
 */
private fun DraftAnnotation.toPdfAnnotation(pageIndex: Int) =
    PdfAnnotation(pageIndex, xFraction, yFraction, text, sizeFraction, color)

/**
 * Puts the open text draft into its page's list (in place of the annotation it edits; a draft
 * with blank text is dropped) and the stroke being drawn into its page's strokes, then clears both.
 */
private fun commitDrafts(
    annotations: SnapshotStateMap<Int, List<PdfAnnotation>>,
    strokes: SnapshotStateMap<Int, List<PdfStroke>>,
    draft: MutableState<DraftAnnotation?>,
    pageIndex: MutableIntState,
    draftStroke: MutableState<PdfStroke?>,
) {
    // A draft with blank text writes nothing, so an emptied note is dropped, and an edited note
    // keeps its old text.
    draft.value?.let { d ->
        if (d.text.isNotBlank()) {
            val list = annotations[pageIndex.intValue].orEmpty().toMutableList()
            // An editingIndex past the end of the list appends, the same rule the compositing
            // effect uses for display.
            val at = d.editingIndex?.takeIf { it < list.size }
            if (at != null) list[at] = d.toPdfAnnotation(pageIndex.intValue) else list.add(d.toPdfAnnotation(pageIndex.intValue))
            // A new list is written back rather than changed in place, so the map and the effects
            // keyed on it see a change.
            annotations[pageIndex.intValue] = list
        }
    }
    // The draft is cleared whether or not it was kept.
    draft.value = null
    // The stroke goes under its own pageIndex, which can differ from the page shown.
    draftStroke.value?.let { s -> strokes[s.pageIndex] = strokes[s.pageIndex].orEmpty() + s }
    draftStroke.value = null
}
