/*
 * Provides a Compose editor for reordering, deleting and previewing the pages of a PDF clip, then
 * saving the new order. PdfPagesScreen finds the clip through a direct lookup or the view model's
 * cached list. It counts and renders the pages on the IO dispatcher and keeps them in a
 * MutableState that the row actions and the moveUp and moveDown helpers also write. Each page
 * keeps its originalIndex, so the edited result is a list of source indices: it is compared with
 * originalOrder to detect changes and passed to savePdfPages. After a save, the view model's
 * navigateBack flag pops the screen, and PagePreviewDialog shows one source page with pinch zoom
 * and pan.
 */
package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.view.HapticFeedbackConstantsCompat
import androidx.core.view.ViewCompat
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves entryId to an entry, the entry to its filePath, and the path to a page count and
 * rendered pages. The when block below picks the spinner, error or list from lookupDone, entry,
 * loadFailed and loading, checked in that order.
 */
@Composable
fun PdfPagesScreen(
    entryId: Long,
    viewModel: ClipboardViewModel,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    val clips by viewModel.clips.collectAsState()

    // The cached `clips` list may not contain the entry yet. Fall back to a direct lookup so the
    // editor still opens rather than failing.
    var loadedEntry by remember { mutableStateOf<ClipboardEntry?>(null) }
    var lookupDone by remember { mutableStateOf(false) }
    LaunchedEffect(entryId) {
        // Runs once per entryId. If getClip returns null, entry can still resolve later from the
        // cached clips list when that list updates.
        loadedEntry = viewModel.getClip(entryId)
        // Set even when getClip returns null. A null entry with lookupDone true moves the screen
        // from the spinner to the not-found message.
        lookupDone = true
    }
    // When both sources have the entry, the direct lookup takes precedence over the cached list.
    val entry = loadedEntry ?: clips.firstOrNull { it.id == entryId }

    // Starts true so that, once the entry resolves, the screen shows a spinner instead of an empty
    // page list.
    var loading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    // The state object itself is kept because row actions and the disposer receive it, and they
    // read or write pages after this composition.
    val pagesState = remember { mutableStateOf<List<PdfPageEntry>>(emptyList()) }
    var pages by pagesState
    // Source page indices in file order, e.g. [0, 1, 2] for a three-page PDF. It is the baseline
    // for hasChanges and the total shown in the page count label.
    var originalOrder by remember { mutableStateOf<List<Int>>(emptyList()) }
    var showDiscardDialog by remember { mutableStateOf(false) }
    // Holds the originalIndex of the page being previewed, or null when no preview is open. The
    // state is handed to PreviewPageAction so that tapping a thumbnail can set it.
    val previewOriginalIndexState = remember { mutableStateOf<Int?>(null) }
    var previewOriginalIndex by previewOriginalIndexState

    val filePath = entry?.filePath

    // When the VM sets navigateBack, consume it and pop the screen.
    val navigateBack by viewModel.navigateBack.collectAsState()
    // Clearing the flag before navigating means a single true value is acted on once. If left set,
    // a later collection would read true and leave again.
    LaunchedEffect(navigateBack) {
        if (navigateBack) {
            viewModel.clearNavigateBack()
            onNavigateBack()
        }
    }

    // Load the page count and page entries. Re-run when the file path changes, or when the lookup
    // ends without one.
    LaunchedEffect(filePath, filePath == null && lookupDone) {
        if (filePath == null) {
            // Only give up once we know the entry can't be found. While the lookup is in-flight we
            // leave loadFailed false so the spinner shows instead of a premature "not found".
            if (lookupDone) {
                loadFailed = true
                loading = false
            }
            return@LaunchedEffect
        }
        // Reset here because an earlier run, for a path that has since changed, may have set the
        // failure state.
        loadFailed = false
        loading = true
        val count = withContext(Dispatchers.IO) { countPdfPages(filePath) }
        // A count of zero or below is treated as an unreadable file. Both lists are cleared so
        // pages from an earlier path don't remain, and the error branch shows file_cannot_open
        // because entry and filePath are non-null.
        if (count <= 0) {
            originalOrder = emptyList()
            pages = emptyList()
            loadFailed = true
            loading = false
            return@LaunchedEffect
        }
        // Set before rendering starts. hasChanges stays false meanwhile because it requires
        // loading to be false.
        originalOrder = (0 until count).toList()
        // The rendered list is assigned in one step, so the UI never shows a partly filled page
        // list.
        pages = withContext(Dispatchers.IO) { renderPdfPages(count, filePath) }
        loading = false
    }

    // Release bitmaps when leaving the screen.
    DisposableEffect(Unit) {
        // The disposer reads `pages` when disposal runs, so it releases the list held at that
        // moment, not the one from first composition.
        PagesDisposer(pagesState)
    }

    // Compares the current sequence of source indices with the untouched one, so both reordering
    // and deleting count as changes. With originalOrder [0, 1, 2], pages [1, 0, 2] or [0, 2] give
    // true, while moving a page up and back down gives false again.
    val hasChanges = !loading && pages.map { it.originalIndex } != originalOrder

    // System back and the toolbar back button behave identically: if there are unsaved changes,
    // confirm before discarding; otherwise leave the editor immediately.
    fun handleBack() {
        // The local function reads hasChanges from the current composition, so it reflects the
        // latest edits each time it is recomposed.
        if (hasChanges) showDiscardDialog = true else onNavigateBack()
    }

    // Intercepts system back in every state, including loading and error. In those states
    // hasChanges is false, so back leaves directly.
    BackHandler { handleBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(context.getString(R.string.edit_pages)) },
                navigationIcon = {
                    IconButton(onClick = { handleBack() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            context.getString(R.string.back)
                        )
                    }
                },
                actions = {
                    Button(
                        onClick = {
                            entry?.let {
                                // Only originalIndex values are sent, in display order. This
                                // handler does not navigate; leaving after a save depends on the
                                // view model setting navigateBack.
                                viewModel.savePdfPages(it, pages.map { p -> p.originalIndex })
                            }
                        },
                        enabled = pages.isNotEmpty() && filePath != null
                    ) {
                        Text(context.getString(R.string.save_pdf))
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters. A found entry with loadFailed shows the error even though
            // loading is false, and loading is only reached once an entry exists and nothing
            // failed.
            when {
                // Lookup still in-flight: entry is null but we haven't decided it's missing yet.
                !lookupDone && entry == null -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }

                // Entry missing or its file could not be opened.
                entry == null || loadFailed -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // file_cannot_open appears only when an entry with a path exists. A
                        // missing entry, or one without a filePath, shows clip_not_found.
                        Text(
                            if (entry != null && filePath != null) context.getString(R.string.file_cannot_open)
                            else context.getString(R.string.clip_not_found),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        Spacer(Modifier.size(16.dp))
                        TextButton(onClick = onNavigateBack) {
                            Text(context.getString(R.string.back))
                        }
                    }
                }

                loading -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }

                else -> Column(Modifier.fillMaxSize()) {
                    // The label receives the remaining and original counts: after deleting one
                    // page of five, the arguments are 4 and 5.
                    Text(
                        context.getString(
                            R.string.pages_count,
                            pages.size,
                            originalOrder.size
                        ),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge
                    )
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keys come from originalIndex, which is unique per source page, so rows
                        // keep their identity as they move. The index passed to each row is its
                        // current display position.
                        items(pages.size, key = IndexedItemKey({ _, p -> p.originalIndex }, pages), contentType = IndexedItemType(pages)) { index ->
                            val p = pages[index]
                            // The actions capture this row's current index. After each move or
                            // delete the list recomposes, and every row gets actions built with
                            // its new index.
                            PageRow(
                                entry = p,
                                pageNumber = index + 1,
                                canMoveUp = index > 0,
                                canMoveDown = index < pages.size - 1,
                                onMoveUp = MoveUpAction(index, pagesState),
                                onMoveDown = MoveDownAction(index, pagesState),
                                onDelete = RemovePageAction(pagesState, index),
                                onPreview = PreviewPageAction(p, previewOriginalIndexState)
                            )
                        }
                    }
                }
            }
        }
    }

    // Both buttons close the dialog. Only Discard also leaves, and it leaves without saving.
    if (showDiscardDialog) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDiscardDialog = false
                    onNavigateBack()
                }) {
                    Text(context.getString(R.string.discard))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardDialog = false }) {
                    Text(context.getString(R.string.cancel))
                }
            },
            title = { Text(context.getString(R.string.discard_changes)) },
            text = { Text(context.getString(R.string.discard_changes_message)) }
        )
    }

    // The preview receives the source index, so it renders the original page whatever its display
    // position. With a null filePath the dialog never gets a bitmap and keeps showing its spinner.
    previewOriginalIndex?.let { idx ->
        PagePreviewDialog(
            filePath = filePath,
            originalIndex = idx,
            onDismiss = { previewOriginalIndex = null }
        )
    }
}

/**
 * Builds a new list and assigns it, so the state receives a new value and recomposes. For example,
 * [a, b, c] with index 2 becomes [a, c, b]. Index 0 leaves the list unchanged.
 */
internal fun moveUp(pagesState: MutableState<List<PdfPageEntry>>, index: Int) {
    var pages by pagesState
    if (index > 0) {
        val list = pages.toMutableList()
        val item = list.removeAt(index)
        list.add(index - 1, item)
        pages = list
    }
}

/**
 * Mirror of moveUp: [a, b, c] with index 0 becomes [b, a, c]. The last index leaves the list
 * unchanged.
 */
internal fun moveDown(pagesState: MutableState<List<PdfPageEntry>>, index: Int) {
    var pages by pagesState
    if (index < pages.size - 1) {
        val list = pages.toMutableList()
        val item = list.removeAt(index)
        list.add(index + 1, item)
        pages = list
    }
}

/**
 * Shows a thumbnail, a 1-based position label and three action buttons. Each button plays confirm
 * haptic feedback before calling its action. Up and down are disabled at the ends of the list;
 * delete is always enabled.
 */
@Composable
private fun PageRow(
    entry: PdfPageEntry,
    pageNumber: Int,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onDelete: () -> Unit,
    onPreview: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Copied to a local so the null check smart-casts the property.
        val bmp = entry.bitmap
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(width = 110.dp, height = 147.dp)
                    .clickable(onClick = onPreview),
                contentScale = ContentScale.Fit
            )
        } else {
            // A blank box of the thumbnail's size keeps row layout stable when a page has no
            // bitmap. No preview tap is offered for such a page.
            Box(modifier = Modifier.size(width = 110.dp, height = 147.dp))
        }
        Spacer(Modifier.width(12.dp))
        Text(
            context.getString(R.string.page_label, pageNumber),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium
        )
        IconButton(
            onClick = {
                ViewCompat.performHapticFeedback(
                    view,
                    HapticFeedbackConstantsCompat.CONFIRM
                )
                onMoveUp()
            },
            enabled = canMoveUp
        ) {
            Icon(
                Icons.Filled.KeyboardArrowUp,
                context.getString(R.string.move_up)
            )
        }
        IconButton(
            onClick = {
                ViewCompat.performHapticFeedback(
                    view,
                    HapticFeedbackConstantsCompat.CONFIRM
                )
                onMoveDown()
            },
            enabled = canMoveDown
        ) {
            Icon(
                Icons.Filled.KeyboardArrowDown,
                context.getString(R.string.move_down)
            )
        }
        IconButton(
            onClick = {
                ViewCompat.performHapticFeedback(
                    view,
                    HapticFeedbackConstantsCompat.CONFIRM
                )
                onDelete()
            }
        ) {
            Icon(
                Icons.Filled.Delete,
                context.getString(R.string.delete_page),
                tint = MaterialTheme.colorScheme.error
            )
        }
    }
}

/**
 * Renders one page by its source index on the IO dispatcher and shows a spinner until the bitmap
 * arrives. Zoom and pan live only in this dialog's state, so they start at 1 and 0 each time the
 * dialog opens.
 */
@Composable
private fun PagePreviewDialog(filePath: String?, originalIndex: Int, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }

    // Re-renders when the path or page index changes. With a null path the bitmap stays null.
    LaunchedEffect(filePath, originalIndex) {
        if (filePath != null) {
            bitmap = withContext(Dispatchers.IO) { renderPreviewPage(filePath, originalIndex) }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .background(Color.Black.copy(alpha = 0.9f)),
            contentAlignment = Alignment.TopStart
        ) {
            // Copied to a local so the null check smart-casts the delegated state.
            val bmp = bitmap
            if (bmp != null) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = context.getString(R.string.page_label, originalIndex + 1),
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(
                            scaleX = scale,
                            scaleY = scale,
                            translationX = offsetX,
                            translationY = offsetY
                        )
                        .pointerInput(Unit) {
                            // Pinch to zoom and drag to pan the page.
                            detectTransformGestures { _, pan, zoom, _ ->
                                scale *= zoom
                                // Zoom multiplies into scale, so two pinches of 1.5 give 2.25. Pan
                                // deltas are added straight into the translation.
                                offsetX += pan.x
                                offsetY += pan.y
                            }
                        },
                    contentScale = ContentScale.Fit
                )
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // Declared after the image inside the Box, so the close button draws above a zoomed or
            // panned page.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.5f))
            ) {
                Icon(
                    Icons.Filled.Close,
                    context.getString(R.string.cancel),
                    tint = Color.White
                )
            }
            // Shows the source page number, originalIndex + 1. After reordering, this can differ
            // from the position number shown in the list row.
            Text(
                context.getString(R.string.page_label, originalIndex + 1),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(12.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
