/*
 * Shows the saved clips as a searchable, filterable list and carries out the actions on them. Clip
 * data and most state come from the view model's flows, while the query, filter, open sheet,
 * rename target and dialog flags are local state. The selection is kept twice: in a local list
 * used for drawing, and in the view model for sharing, combining and type checks. Every toggle and
 * clear changes both copies. Below the Scaffold, the action sheet and the rename, PDF link, delete
 * and help dialogs are drawn from that local state, each appearing while its state is set.
 */
package com.calletor.klipsilo.ui.screen

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Deselect
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.PushPin as PushPinOutlined
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.ui.components.ClipActionSheet
import com.calletor.klipsilo.ui.components.SwipeToDelete
import com.calletor.klipsilo.ui.components.clipInfo
import com.calletor.klipsilo.ui.components.formatTimestamp
import com.calletor.klipsilo.ui.components.hapticClickable
import com.calletor.klipsilo.ui.components.typeName
import com.calletor.klipsilo.viewmodel.ClipboardViewModel

// A text clip holding markup is offered HTML to PDF.
private val HTML_TAG = Regex("<[a-zA-Z][^>]*>")

/**
 * The Klip tab: the saved clips with search and type filters. A tap opens the clip's action sheet,
 * a swipe deletes it with undo, and a long press starts selecting clips of one type to share,
 * combine into a PDF or delete.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun KlipScreen(
    viewModel: ClipboardViewModel,
    onOpenDetail: (Long) -> Unit,
    onOpenPreview: (Long) -> Unit,
    onOpenImageScanner: (Long) -> Unit,
    onOpenAnnotation: (Long) -> Unit,
    onOpenFormFill: (Long) -> Unit,
    onOpenPageManager: (Long) -> Unit,
    autoOpenSheetId: Long?,
    onAutoSheetConsumed: () -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // The full, unfiltered list. The shown list is derived from it on each recomposition, and the
    // action sheet looks up its clip here.
    val clips by viewModel.clips.collectAsState()
    val scrollToTop by viewModel.scrollToTop.collectAsState()
    val recentNewClipId by viewModel.recentNewClipId.collectAsState()
    val shareSelectedIds by viewModel.shareSelectedIds.collectAsState()
    val shareSelectionType by viewModel.shareSelectionType.collectAsState()
    val pdfLinks by viewModel.pdfLinks.collectAsState()
    val pdfLinksScanning by viewModel.pdfLinksScanning.collectAsState()
    val navigateBack by viewModel.navigateBack.collectAsState()

    // The sheet's conversions ask the editor to close when they are done; no editor is open here,
    // so the request is taken and dropped, or the next editor would close as soon as it opened.
    LaunchedEffect(navigateBack) {
        if (navigateBack) viewModel.clearNavigateBack()
    }

    // Query and filter are saveable, so they survive configuration changes. The sheet, rename
    // target and dialog flags below use plain remember and start closed again after one.
    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf(ClipFilter.ALL) }
    // Holds an id rather than an entry, so the sheet follows later changes to that clip in the
    // list.
    var sheetId by remember { mutableStateOf<Long?>(null) }
    var renameEntry by remember { mutableStateOf<ClipboardEntry?>(null) }
    var showHelp by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Toggled together with the view model's share selection, which keeps to one content type, so
    // only clips of that type can be picked while selecting.
    val selectedIds = remember { mutableStateOf(shareSelectedIds.toList()) }
    // Selecting mode is on exactly while the local list is non-empty. The first long press starts
    // it, and removing the last pick ends it.
    val selecting = selectedIds.value.isNotEmpty()
    val shown = filterClips(clips, query, filter)
    // Select-all covers only shown clips of the selection's type; other clips stay visible but
    // cannot be picked.
    val selectable = shown.filter { it.contentType == shareSelectionType }
    // Calling all on an empty list gives true. So with no selectable clip shown, the button offers
    // Deselect, and a tap clears the selection.
    val allSelected = selectable.all { it.id in selectedIds.value }
    val listState = rememberLazyListState()

    // Flips the clip in the local list, then in the view model. The two must always change
    // together, or the checkboxes and the shared set drift apart.
    fun toggle(entry: ClipboardEntry) {
        ToggleEntrySelection(entry, selectedIds)()
        viewModel.toggleShareSelection(entry)
    }
    // Empties both copies of the selection. Cancel, back, deselect-all and a confirmed delete all
    // use it.
    fun clearSelection() {
        selectedIds.value = emptyList()
        viewModel.clearShareSelection()
    }

    // A request made while the tab was away is followed on return, one already followed is not.
    var scrolledFor by rememberSaveable { mutableLongStateOf(scrollToTop) }
    // Seeding scrolledFor with the current value keeps the first composition from scrolling. For
    // example, if scrolledFor is 3 and the view model raises scrollToTop to 4, the values differ,
    // so scrolledFor becomes 4 and the list animates to its first item. With both at 4, nothing
    // happens.
    LaunchedEffect(scrollToTop) {
        if (scrollToTop != scrolledFor) { scrolledFor = scrollToTop; listState.animateScrollToItem(0) }
    }
    // An id handed in by the caller opens that clip's sheet once. Reporting it consumed lets the
    // caller drop it, so the sheet is not opened again.
    LaunchedEffect(autoOpenSheetId) {
        autoOpenSheetId?.let { sheetId = it; onAutoSheetConsumed() }
    }
    // A combine that succeeded empties the view model's selection; the screen's follows.
    LaunchedEffect(shareSelectedIds) { if (shareSelectedIds.isEmpty()) selectedIds.value = emptyList() }
    // Back first ends the selection. With nothing selected the handler is off, and back behaves as
    // usual.
    BackHandler(enabled = selecting) { clearSelection() }

    Scaffold(
        topBar = {
            if (selecting) {
                // While selecting, the bar shows the count and the selection actions. Select-all
                // toggles only clips not yet picked, because toggle flips a clip and would unpick
                // any already in.
                TopAppBar(
                    title = { Text("${selectedIds.value.size} ${context.getString(R.string.selected)}") },
                    navigationIcon = {
                        IconButton(onClick = { clearSelection() }) { Icon(Icons.Filled.Close, context.getString(R.string.cancel)) }
                    },
                    actions = {
                        IconButton(onClick = {
                            if (allSelected) clearSelection() else selectable.filterNot { it.id in selectedIds.value }.forEach { toggle(it) }
                        }) {
                            // The icon and its description show what a tap will do: deselect when
                            // every selectable clip is picked, select all otherwise.
                            Icon(
                                if (allSelected) Icons.Filled.Deselect else Icons.Filled.SelectAll,
                                context.getString(if (allSelected) R.string.deselect_all else R.string.select_all),
                            )
                        }
                        IconButton(onClick = { viewModel.shareSelectedItems() }) { Icon(Icons.Filled.Share, context.getString(R.string.share)) }
                        // Only images and PDFs combine into one PDF.
                        if (shareSelectionType == ContentType.IMAGE || shareSelectionType == ContentType.PDF) {
                            // The count is read from the view model's set, which is the set the
                            // combine uses.
                            IconButton(onClick = {
                                if (shareSelectedIds.size < 2) {
                                    // With zero or one clip picked, a short toast asks for at
                                    // least two and nothing is combined.
                                    Toast.makeText(context, context.getString(R.string.select_at_least_two), Toast.LENGTH_SHORT).show()
                                } else {
                                    viewModel.combineSelectedToPdf()
                                }
                            }) { Icon(Icons.Filled.PictureAsPdf, context.getString(R.string.tool_combine)) }
                        }
                        IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, context.getString(R.string.delete)) }
                    },
                )
            } else {
                // Without a selection, the bar offers saving the current clipboard, a new empty
                // text clip and the icon help.
                TopAppBar(
                    title = { Text(context.getString(R.string.app_name)) },
                    actions = {
                        IconButton(onClick = { viewModel.saveCurrentClipboard() }) {
                            Icon(Icons.Filled.ContentPaste, context.getString(R.string.save_current_clipboard))
                        }
                        IconButton(onClick = { viewModel.createEmptyClip() }) { Icon(Icons.Filled.Add, context.getString(R.string.new_text_clip)) }
                        IconButton(onClick = { showHelp = true }) {
                            Icon(Icons.AutoMirrored.Filled.HelpOutline, context.getString(R.string.help_help))
                        }
                    },
                )
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The search text goes into filterClips together with the chip filter. The clear
            // button appears only once there is text.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                placeholder = { Text(context.getString(R.string.search_hint)) },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        IconButton(onClick = { query = "" }) { Icon(Icons.Filled.Clear, context.getString(R.string.clear)) }
                    }
                },
                singleLine = true,
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // ALL and LOCKED get fixed labels. Every other ClipFilter name goes through
                // ContentType.valueOf, so each such name must match a ContentType constant, or
                // valueOf throws IllegalArgumentException.
                ClipFilter.entries.forEach { f ->
                    val label = when (f) {
                        ClipFilter.ALL -> context.getString(R.string.all)
                        ClipFilter.LOCKED -> context.getString(R.string.locked)
                        else -> typeName(context, ContentType.valueOf(f.name))
                    }
                    // Picking a chip replaces the filter, so exactly one chip is selected at any
                    // time.
                    FilterChip(selected = filter == f, onClick = { filter = f }, label = { Text(label) })
                }
            }
            // The empty message depends on the unfiltered list. A search or filter that hides
            // every clip leaves an empty list instead of this message.
            if (clips.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(context.getString(R.string.no_clips_yet), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        context.getString(R.string.no_clips_description),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                // The key lambda reads each clip's id, so a row keeps its remembered state when
                // clips are added, removed or reordered.
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    items(
                        count = shown.size,
                        key = ItemKeyAt({ (it as ClipboardEntry).id }, shown),
                        contentType = ItemContentTypeAt(NullContentType, shown),
                    ) { index ->
                        val entry = shown[index]
                        // The info text is computed again only when the entry changes, not on
                        // every recomposition of the row.
                        val info = remember(entry) { clipInfo(context, entry) }
                        // Locked clips refuse deletion, so they are not swiped off the list.
                        SwipeToDelete(
                            onDelete = { viewModel.deleteClipWithUndo(entry) },
                            onDeleteClick = { viewModel.deleteClipWithUndo(entry) },
                            enabled = !selecting && !entry.isLocked,
                        ) {
                            // The clip last added gets the primary container background until it
                            // is tapped.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (entry.id == recentNewClipId) MaterialTheme.colorScheme.primaryContainer
                                        else MaterialTheme.colorScheme.surface
                                    )
                                    .then(
                                        if (selecting) {
                                            // In selecting mode a tap only toggles, and only for
                                            // clips of the selection's type; taps on other clips
                                            // are ignored.
                                            Modifier.hapticClickable(enabled = entry.contentType == shareSelectionType) { toggle(entry) }
                                        } else {
                                            // Outside selecting mode, a tap clears the new-clip
                                            // highlight if this clip has it and opens the sheet. A
                                            // long press gives haptic feedback and starts a
                                            // selection with this clip.
                                            Modifier.combinedClickable(
                                                onClick = {
                                                    if (entry.id == recentNewClipId) viewModel.clearRecentNewClipId()
                                                    sheetId = entry.id
                                                },
                                                onLongClick = {
                                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                    toggle(entry)
                                                },
                                            )
                                        }
                                    )
                                    .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                if (selecting) {
                                    // The checkbox updates the local list and the view model like
                                    // toggle does, and is disabled for clips of another type.
                                    Checkbox(
                                        checked = entry.id in selectedIds.value,
                                        onCheckedChange = {
                                            ToggleEntryOnChange(entry, selectedIds)(it)
                                            viewModel.toggleShareSelection(entry)
                                        },
                                        enabled = entry.contentType == shareSelectionType,
                                    )
                                }
                                Column(Modifier.weight(1f)) {
                                    // A blank preview shows the untitled label. Longer text is cut
                                    // to two lines with an ellipsis.
                                    Text(
                                        entry.previewText.ifBlank { context.getString(R.string.untitled_clip) },
                                        style = MaterialTheme.typography.bodyLarge,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // The type-specific info and the formatted time, joined by a
                                    // bullet.
                                    Text(
                                        "$info • ${formatTimestamp(context, entry.timestamp)}",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // Marks locked clips just before the row's buttons.
                                if (entry.isLocked) {
                                    Icon(
                                        Icons.Filled.Lock,
                                        context.getString(R.string.locked),
                                        Modifier.size(18.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // Copy and pin act at once through the view model and stay active
                                // while selecting.
                                IconButton(onClick = { viewModel.copyToClipboard(entry) }) {
                                    Icon(Icons.Filled.ContentCopy, context.getString(R.string.copy), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                IconButton(onClick = { viewModel.togglePin(entry) }) {
                                    // Filled and in the primary colour when pinned, outlined and
                                    // muted otherwise.
                                    Icon(
                                        if (entry.isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPinOutlined,
                                        context.getString(R.string.pin_or_unpin),
                                        tint = if (entry.isPinned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    // The sheet shows the clip as the list has it now, so a lock toggled from it shows at once.
    clips.firstOrNull { it.id == sheetId }?.let { entry ->
        val isFile = entry.contentType == ContentType.FILE
        // The sheet exists only while sheetId matches a clip in the list, so deleting that clip
        // removes the sheet.
        val isPdf = entry.contentType == ContentType.PDF
        // The lower-cased text after the last dot of the path; for example, "report.DOCX" gives
        // "docx". A name without a dot, or no path at all, yields no known extension.
        val ext = entry.filePath.orEmpty().substringAfterLast('.', "").lowercase()
        // Only files get a PDF conversion. RTF, DOCX and XLSX are checked before the text
        // extension list, and any other extension leaves this null.
        val convertToPdf: (() -> Unit)? = when {
            !isFile -> null
            ext == "rtf" -> { { viewModel.convertRtfFileToPdf(entry) } }
            ext == "docx" -> { { viewModel.convertDocxFileToPdf(entry) } }
            ext == "xlsx" -> { { viewModel.convertXlsxFileToPdf(entry) } }
            ext in ClipboardViewModel.textExtensions -> { { viewModel.convertFileToPdf(entry) } }
            else -> null
        }
        // Each optional action gets a lambda only for the content types it suits and null
        // otherwise; HTML to PDF also needs a tag in the text.
        ClipActionSheet(
            entry = entry,
            viewModel = viewModel,
            onView = when (entry.contentType) {
                // URLs and locations open through the view model; every other type opens the
                // detail screen.
                ContentType.URL -> { { viewModel.openUrl(entry) } }
                ContentType.LOCATION -> { { viewModel.openLocation(entry) } }
                else -> { { onOpenDetail(entry.id) } }
            },
            onViewPresentation = if (entry.contentType == ContentType.TEXT) { { onOpenPreview(entry.id) } } else null,
            onRename = { renameEntry = entry },
            onFindLinks = if (isPdf) { { viewModel.scanPdfLinks(entry) } } else null,
            onConvertToPdf = convertToPdf,
            onConvertToHtml = if (isPdf) { { viewModel.convertPdfToHtml(entry) } } else null,
            onConvertHtmlToPdf = if (entry.contentType == ContentType.TEXT && HTML_TAG.containsMatchIn(entry.textContent.orEmpty())) {
                { viewModel.convertHtmlToPdf(entry) }
            } else null,
            // A file of no known kind may still be text.
            onTryAsText = if (isFile && convertToPdf == null) { { viewModel.convertFileToText(entry) } } else null,
            onOcrImage = if (entry.contentType == ContentType.IMAGE) { { onOpenImageScanner(entry.id) } } else null,
            onAnnotatePdf = if (isPdf) { { onOpenAnnotation(entry.id) } } else null,
            onFillForm = if (isPdf) { { onOpenFormFill(entry.id) } } else null,
            onEditPages = if (isPdf) { { onOpenPageManager(entry.id) } } else null,
            onDelete = { viewModel.deleteClipWithUndo(entry) },
            onDismiss = { sheetId = null },
        )
    }

    // The draft name is remembered per clip id, so renaming another clip starts from that clip's
    // preview text. Save is disabled for a blank name, and save, cancel and dismiss all clear
    // renameEntry to close the dialog.
    renameEntry?.let { entry ->
        var name by remember(entry.id) { mutableStateOf(entry.previewText) }
        AlertDialog(
            onDismissRequest = { renameEntry = null },
            title = { Text(context.getString(R.string.rename)) },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { viewModel.renameClip(entry, name); renameEntry = null }, enabled = name.isNotBlank()) {
                    Text(context.getString(R.string.save))
                }
            },
            dismissButton = { TextButton(onClick = { renameEntry = null }) { Text(context.getString(R.string.cancel)) } },
        )
    }

    // Links and phone numbers found in a PDF; a spinner until the scan ends.
    val links = pdfLinks
    // The dialog stays up while a scan runs and while a result is held. clearPdfLinks, on dismiss
    // or OK, closes it.
    if (pdfLinksScanning || links != null) {
        AlertDialog(
            onDismissRequest = { viewModel.clearPdfLinks() },
            title = { Text(context.getString(R.string.links)) },
            text = {
                when {
                    // No list yet means the scan is still running. OK is replaced by an empty slot
                    // then, so only dismissing closes the dialog.
                    links == null -> CircularProgressIndicator()
                    // A finished scan with nothing found.
                    links.isEmpty() -> Text(context.getString(R.string.no_links_found))
                    else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                        links.forEach { item ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(item.value, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                                // Phone numbers get a call button, and every other value an
                                // open-link button.
                                if (item.isPhone) {
                                    IconButton(onClick = { viewModel.openPhone(item.value) }) { Icon(Icons.Filled.Call, context.getString(R.string.call)) }
                                } else {
                                    IconButton(onClick = { viewModel.openUrlText(item.value) }) {
                                        Icon(Icons.AutoMirrored.Filled.OpenInNew, context.getString(R.string.open_link))
                                    }
                                }
                                // Any found value can be copied or saved as a new clip.
                                IconButton(onClick = { viewModel.copyText(item.value) }) { Icon(Icons.Filled.ContentCopy, context.getString(R.string.copy)) }
                                IconButton(onClick = { viewModel.saveQrAsClip(item.value) }) {
                                    Icon(Icons.Filled.LibraryAdd, context.getString(R.string.save_as_clip))
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = if (links == null) KlipScreenSlots.emptyPlaceholder else {
                { TextButton(onClick = { viewModel.clearPdfLinks() }) { Text(context.getString(R.string.ok)) } }
            },
        )
    }

    // Deletes the clips in the current list whose ids are picked, one deleteClip call each, then
    // clears the selection and closes. Picked ids with no clip in the list are simply cleared with
    // the rest.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            text = { Text(context.getString(R.string.delete_selected_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    clips.filter { it.id in selectedIds.value }.forEach { viewModel.deleteClip(it) }
                    clearSelection()
                    confirmDelete = false
                }) { Text(context.getString(R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(context.getString(R.string.cancel)) } },
        )
    }

    // Lists the toolbar icons one per line. The icons have no description, since the text beside
    // each one gives its meaning.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            title = { Text(context.getString(R.string.icons)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    listOf(
                        Icons.Filled.ContentPaste to R.string.help_save_clipboard,
                        Icons.Filled.Add to R.string.help_new_clip,
                        Icons.Filled.ContentCopy to R.string.help_copy_clipboard,
                        Icons.Filled.SelectAll to R.string.help_select_all,
                        Icons.Filled.Share to R.string.help_share,
                        Icons.AutoMirrored.Filled.HelpOutline to R.string.help_help,
                    ).forEach { (icon, text) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(icon, contentDescription = null)
                            Spacer(Modifier.width(12.dp))
                            Text(context.getString(text))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showHelp = false }) { Text(context.getString(R.string.ok)) } },
        )
    }
}
