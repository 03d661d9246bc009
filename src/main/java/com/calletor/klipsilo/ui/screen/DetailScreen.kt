/*
 * Opens one clip full screen: it looks the clip up by id, shows a spinner or a not-found message
 * until it has one, then hands it to the editor or viewer for its content type. The text editor
 * keeps the live text as a TextFieldValue with undo and redo stacks, and compares it with the last
 * loaded or saved text to know when a back press must ask first. Image and PDF viewers decode
 * their bitmaps on the IO dispatcher through produceState and draw them through the shared
 * zoomedBy modifier. QR scans and leaving after an action both come from state the view model
 * exposes, which the screen collects.
 */
package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.TextFormat
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.isProbablyBinary
import com.calletor.klipsilo.data.settings.PdfSettingsStore
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** A clip opened full screen: text and links in an editor, the other types in a viewer. */
@Composable
fun DetailScreen(
    entryId: Long,
    viewModel: ClipboardViewModel,
    onBack: () -> Unit,
) {
    // The entry stays null until the lookup ends; lookupDone is what tells a lookup still running
    // apart from an id with no clip.
    var entry by remember { mutableStateOf<ClipboardEntry?>(null) }
    var lookupDone by remember { mutableStateOf(false) }
    // Keyed on entryId, so a new id starts a new lookup; the previous entry stays in state until
    // getClip returns.
    LaunchedEffect(entryId) {
        entry = viewModel.getClip(entryId)
        lookupDone = true
    }

    // An action that ends here (text to PDF or .txt, a page read into a text clip) asks to leave; the
    // flag is cleared first so the next screen does not leave too. It is collected rather than
    // read as state, so the screen is left before AppRoot, one frame later, opens the clip that a
    // page's OCR asks for at the same time (leaving after that would close the new clip instead).
    LaunchedEffect(Unit) {
        viewModel.navigateBack.collect { navigateBack ->
            if (navigateBack) {
                viewModel.clearNavigateBack()
                onBack()
            }
        }
    }

    // A local copy is taken because a delegated var cannot be smart-cast; after the null check,
    // current is a non-null ClipboardEntry.
    val current = entry
    if (current == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // A spinner while the lookup runs; once it is done, a null entry means the clip was
            // not found.
            if (!lookupDone) {
                CircularProgressIndicator()
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.clip_not_found))
                    TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
                }
            }
        }
        // Nothing below runs without an entry.
        return
    }

    // TEXT and URL share the editor. FILE is the only viewer given no view model, since it only
    // reads the file.
    when (current.contentType) {
        ContentType.TEXT, ContentType.URL -> TextEditor(current, viewModel, onBack)
        ContentType.IMAGE -> ImageViewer(current, viewModel, onBack)
        ContentType.PDF -> PdfViewer(current, viewModel, onBack)
        ContentType.FILE -> FileViewer(current, onBack)
        ContentType.LOCATION -> LocationViewer(current, viewModel, onBack)
    }
}

/**
 * Every detail page uses this frame: a single-line title and a back arrow that calls onBack, with
 * optional actions, bottom bar and floating button slots.
 */
@Composable
private fun DetailScaffold(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = DetailScreenSlots.emptyPlaceholder,
    floatingActionButton: @Composable () -> Unit = DetailScreenSlots.emptyPlaceholder,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = actions,
            )
        },
        bottomBar = bottomBar,
        floatingActionButton = floatingActionButton,
        content = content,
    )
}

/** An overflow menu of labelled actions. */
@Composable
private fun OverflowMenu(items: List<Pair<String, () -> Unit>>) {
    // Each menu keeps its own open flag.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.tools))
        }
        // Picking an item closes the menu before running its action.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            items.forEach { (label, action) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; action() })
            }
        }
    }
}

// ── Text and links ──────────────────────────────────────────────────

@Composable
private fun TextEditor(entry: ClipboardEntry, viewModel: ClipboardViewModel, onBack: () -> Unit) {
    // The context is needed here only to load the PDF settings.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the entry as it was last saved, so a second save copies from the first one's result
    // rather than from the entry first passed in.
    var saved by remember { mutableStateOf(entry) }
    // The text as last loaded or saved; null until the body is read.
    var savedText by remember { mutableStateOf<String?>(null) }
    // Starts empty and is filled by the effect below once the body is read.
    var value by remember { mutableStateOf(TextFieldValue("")) }
    // Undo and redo keep whole TextFieldValues, so each step brings back the cursor and selection
    // along with the text.
    val undo = remember { mutableStateListOf<TextFieldValue>() }
    val redo = remember { mutableStateListOf<TextFieldValue>() }
    var showDiscard by remember { mutableStateOf(false) }
    var showPdfOptions by remember { mutableStateOf(false) }
    // Kept as a state object, not only as a delegate, so the disposer can reach the same holder.
    val previewPagesState = remember { mutableStateOf<List<Bitmap>?>(null) }
    var previewPages by previewPagesState
    // Preview pages still held when the editor leaves are recycled.
    DisposableEffect(Unit) { PreviewPagesDisposer(previewPagesState) }
    // Loaded once when the editor is first composed; the sliders below start from these values.
    val settings = remember { PdfSettingsStore.load(context) }
    var fontSize by remember { mutableFloatStateOf(settings.fontSizePt) }
    var lineSpacing by remember { mutableFloatStateOf(settings.lineSpacing) }

    // Reads the body once per clip id; a null body is treated as empty text.
    LaunchedEffect(entry.id) {
        val body = viewModel.readTextBody(entry) ?: ""
        savedText = body
        value = TextFieldValue(body)
    }
    // False until the body is read, so the empty placeholder never counts as an edit. With
    // savedText "abc" and value "abd" it is true; undoing back to "abc" makes it false again.
    val dirty = savedText != null && value.text != savedText

    // Every change of the text is one undo step; a new edit drops what could be redone.
    fun edit(new: TextFieldValue) {
        // A change of selection or cursor alone adds no undo step; only a change of the text does.
        if (new.text != value.text) {
            undo.add(value)
            redo.clear()
        }
        value = new
    }

    // Puts [before] and [after] around the selection and keeps the selected text selected.
    fun wrap(before: String, after: String = before) {
        // With "hello world" and "world" selected (6 to 11), wrap("**") gives "hello **world**"
        // with 8 to 13 selected. With no selection at 6, it inserts "****" and leaves the cursor
        // between the two pairs.
        val t = value.text
        val s = value.selection
        edit(
            TextFieldValue(
                t.substring(0, s.min) + before + t.substring(s.min, s.max) + after + t.substring(s.max),
                TextRange(s.min + before.length, s.max + before.length),
            )
        )
    }

    // Puts [prefix] at the start of the line holding the cursor.
    fun linePrefix(prefix: String) {
        // Works on the text and selection as they are now, before this change.
        val t = value.text
        val s = value.selection
        // lastIndexOf finds the newline before the cursor; it is -1 on the first line, so
        // lineStart is 0. With "ab\ncd" and the cursor at 4 the newline is at 2, so lineStart is 3
        // and "# " gives "ab\n# cd". The selection moves right by the prefix length, since
        // lineStart is never past s.min.
        val lineStart = t.lastIndexOf('\n', s.min - 1) + 1
        edit(
            TextFieldValue(
                t.substring(0, lineStart) + prefix + t.substring(lineStart),
                TextRange(s.min + prefix.length, s.max + prefix.length),
            )
        )
    }

    // Only the selection changes, so this adds no undo step.
    fun select(level: Int) {
        value = value.copy(selection = selectionRange(value.text, value.selection.min, level))
    }

    // The save does not wait for updateClip; savedText is set at once, which clears dirty.
    fun save() {
        val text = value.text
        // A clip without a name gets one from its text, as new text clips do.
        val preview = saved.previewText.ifBlank { if (text.length > 100) text.take(100) + "..." else text }
        saved = saved.copy(textContent = text, previewText = preview)
        viewModel.updateClip(saved)
        savedText = text
    }

    // Used by the top bar's back arrow, which asks first while there are unsaved changes.
    fun leave() {
        if (dirty) showDiscard = true else onBack()
    }
    // The system back press is caught only while dirty; otherwise it is handled as it would be
    // without this screen.
    BackHandler(enabled = dirty) { showDiscard = true }

    // Each undo press moves the current value onto the redo stack, and each redo press the
    // reverse. Neither goes through edit, so the other stack is kept. The buttons are disabled on
    // an empty stack, so removeAt always has an element.
    DetailScaffold(
        title = stringResource(R.string.text_editor),
        onBack = ::leave,
        actions = {
            IconButton(onClick = { redo.add(value); value = undo.removeAt(undo.lastIndex) }, enabled = undo.isNotEmpty()) {
                Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = stringResource(R.string.undo))
            }
            IconButton(onClick = { undo.add(value); value = redo.removeAt(redo.lastIndex) }, enabled = redo.isNotEmpty()) {
                Icon(Icons.AutoMirrored.Filled.Redo, contentDescription = stringResource(R.string.redo))
            }
            if (!entry.isLocked) {
                // A locked clip has no save button, no markdown menu and a read-only field, so its
                // text cannot change here.
                IconButton(onClick = ::save, enabled = dirty) {
                    Icon(Icons.Filled.Save, contentDescription = stringResource(R.string.save))
                }
            }
            OverflowMenu(
                listOf(
                    stringResource(R.string.copy) to { viewModel.copyText(value.text) },
                    stringResource(R.string.share) to { viewModel.shareText(value.text) },
                    stringResource(R.string.text_to_pdf) to { showPdfOptions = true },
                    stringResource(R.string.text_to_txt) to { viewModel.convertTextToFile(value.text, saved) },
                )
            )
        },
        bottomBar = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Markdown formatting is offered only where the text can be changed.
                if (!entry.isLocked) {
                    // Remembered inside the branch, so the menu's open state exists only while the
                    // clip is unlocked.
                    var mdOpen by remember { mutableStateOf(false) }
                    Box {
                        IconButton(onClick = { mdOpen = true }) {
                            Icon(Icons.Filled.TextFormat, contentDescription = stringResource(R.string.md_title))
                        }
                        DropdownMenu(expanded = mdOpen, onDismissRequest = { mdOpen = false }) {
                            // Each pair is a label resource and the edit it makes. wrap acts on
                            // the selection, and linePrefix on the line holding the cursor.
                            listOf<Pair<Int, () -> Unit>>(
                                R.string.md_bold to { wrap("**") },
                                R.string.md_italic to { wrap("*") },
                                R.string.md_underscore to { wrap("_") },
                                R.string.md_strike to { wrap("~~") },
                                R.string.md_code to { wrap("`") },
                                R.string.md_code_block to { wrap("```\n", "\n```") },
                                R.string.md_h1 to { linePrefix("# ") },
                                R.string.md_h2 to { linePrefix("## ") },
                                R.string.md_h3 to { linePrefix("### ") },
                                R.string.md_h4 to { linePrefix("#### ") },
                                R.string.md_list to { linePrefix("- ") },
                                // Two spaces before the newline make a hard line break.
                                R.string.md_line_break to { wrap("", "  \n") },
                            ).forEach { (label, action) ->
                                DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { mdOpen = false; action() })
                            }
                        }
                    }
                }
                // The three fixed buttons select the word, sentence or paragraph around the start
                // of the selection, as selectionRange works them out.
                TextButton(onClick = { select(0) }) { Text(stringResource(R.string.select_word)) }
                TextButton(onClick = { select(1) }) { Text(stringResource(R.string.select_sentence)) }
                // The cycle button next finds the highest level whose range equals the current
                // selection and selects the next one. A one-word sentence matches levels 0 and 1,
                // so the next tap picks the paragraph (2), and after a paragraph it goes back to
                // the word (0). A selection that matches no level starts at the word.
                TextButton(onClick = { select(2) }) { Text(stringResource(R.string.select_paragraph)) }
                // Each tap widens the selection one step (word, sentence, paragraph), then starts over.
                TextButton(onClick = {
                    val level = (0..2).lastOrNull { selectionRange(value.text, value.selection.min, it) == value.selection }
                    select(if (level == null) 0 else (level + 1) % 3)
                }) { Text(stringResource(R.string.select_cycle)) }
            }
        },
    ) { padding ->
        OutlinedTextField(
            value = value,
            onValueChange = ::edit,
            readOnly = entry.isLocked,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(8.dp),
        )
    }

    // The options dialog only sets the font size and line spacing; nothing is written until the
    // preview's save.
    if (showPdfOptions) {
        AlertDialog(
            onDismissRequest = { showPdfOptions = false },
            title = { Text(stringResource(R.string.text_to_pdf)) },
            text = {
                Column {
                    Text("${stringResource(R.string.pdf_setting_font_size)}: ${fontSize.toInt()} pt")
                    // 8 to 32 with 23 steps gives 25 stops, 1 pt apart. The rounding keeps the
                    // value on whole points while dragging.
                    Slider(value = fontSize, onValueChange = { fontSize = Math.round(it).toFloat() }, valueRange = 8f..32f, steps = 23)
                    Text("${stringResource(R.string.pdf_setting_line_spacing)}: ${"%.1f".format(lineSpacing)}")
                    // 1 to 3 with 19 steps gives 21 stops, 0.1 apart; multiplying by 10, rounding
                    // and dividing keeps one decimal, so 1.47 becomes 1.5.
                    Slider(value = lineSpacing, onValueChange = { lineSpacing = Math.round(it * 10) / 10f }, valueRange = 1f..3f, steps = 19)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The pages are rendered in the editor's coroutine scope, and the options
                        // dialog closes only once they arrive. Leaving the editor first cancels
                        // the render, since that scope ends with the composition.
                        previewPages = viewModel.renderTextPreview(value.text, fontSize, lineSpacing)
                        showPdfOptions = false
                    }
                }) { Text(stringResource(R.string.preview)) }
            },
            dismissButton = { TextButton(onClick = { showPdfOptions = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // The preview shows whenever pages are held. Cancel or save sets them back to null. Save
    // builds the PDF from the live text with the slider values chosen.
    previewPages?.let { pages ->
        TextPdfPreview(
            pages = pages,
            onDismiss = { previewPages = null },
            onSave = {
                previewPages = null
                viewModel.convertTextToPdf(value.text, saved, fontSize, lineSpacing)
            },
        )
    }

    // Confirming leaves without saving, so the edits are lost; cancel keeps the editor open.
    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            title = { Text(stringResource(R.string.discard_changes)) },
            text = { Text(stringResource(R.string.discard_changes_message)) },
            confirmButton = {
                TextButton(onClick = { showDiscard = false; onBack() }) { Text(stringResource(R.string.discard)) }
            },
            dismissButton = {
                TextButton(onClick = { showDiscard = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * The word (level 0), sentence (1) or paragraph (2) around [at], without the spaces around it. A
 * sentence ends after '.', '!' or '?' or at a line break; a paragraph ends at a blank line.
 */
private fun selectionRange(text: String, at: Int, level: Int): TextRange {
    // Clamped so a cursor past the end cannot index outside the text.
    val pos = at.coerceIn(0, text.length)
    var start: Int
    var end: Int
    when (level) {
        0 -> {
            // Moves left, then right, over letters and digits. In "foo bar" at 5 this gives 4 to 7
            // ("bar"); at 3, just after "foo", it gives 0 to 3. A cursor between two spaces gives
            // an empty range.
            start = pos
            while (start > 0 && text[start - 1].isLetterOrDigit()) start--
            end = pos
            while (end < text.length && text[end].isLetterOrDigit()) end++
        }
        1 -> {
            // The sentence starts just after the last '.', '!', '?' or newline before pos. The end
            // includes a found '.', '!' or '?' but stops before a newline. In "Hi. You ok? Yes" at
            // 6 the start is 3 and the end 11, and trimming the space gives 4 to 11, "You ok?".
            start = text.substring(0, pos).indexOfLast { it in ".!?\n" } + 1
            end = text.indexOfAny(charArrayOf('.', '!', '?', '\n'), pos)
                .let { if (it < 0) text.length else if (text[it] == '\n') it else it + 1 }
        }
        else -> {
            // A paragraph starts after the last blank-line pair before pos and ends at the next
            // one, or at the text's ends. At pos 0 the search starts at -1, finds nothing, and the
            // start is 0.
            start = text.lastIndexOf("\n\n", pos - 1).let { if (it < 0) 0 else it + 2 }
            end = text.indexOf("\n\n", pos).let { if (it < 0) text.length else it }
        }
    }
    // Trims whitespace at both ends. A range of only whitespace collapses to an empty range at its
    // end.
    while (start < end && text[start].isWhitespace()) start++
    while (end > start && text[end - 1].isWhitespace()) end--
    return TextRange(start, end)
}

/** The text-to-PDF pages, one at a time, before the PDF is saved. */
@Composable
private fun TextPdfPreview(pages: List<Bitmap>, onDismiss: () -> Unit, onSave: () -> Unit) {
    // The page count comes from the list, so the pager has one page per bitmap.
    val pagerState = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    // Drops the default dialog width so the surface can take almost the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().padding(16.dp), shape = MaterialTheme.shapes.large) {
            Column {
                Text(stringResource(R.string.preview), style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
                // Each page keeps its own zoom and offset state while the pager holds it composed,
                // so swiping away and back can keep a page's zoom.
                HorizontalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
                    val scale = remember { mutableFloatStateOf(1f) }
                    val offsetX = remember { mutableFloatStateOf(0f) }
                    val offsetY = remember { mutableFloatStateOf(0f) }
                    Image(
                        bitmap = pages[page].asImageBitmap(),
                        contentDescription = stringResource(R.string.page_label, page + 1),
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(Unit) { detectPreviewPageGestures(scale, offsetX, offsetY) }
                            .zoomedBy(scale, offsetX, offsetY),
                    )
                }
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = { scope.launch { scrollToPreviousPage(pagerState) } },
                        content = DetailScreenSlots.previousArrow,
                    )
                    // Shown 1-based, so the first of 3 pages reads "1 / 3".
                    Text("${pagerState.currentPage + 1} / ${pages.size}")
                    IconButton(
                        onClick = { scope.launch { scrollToNextPage(pagerState) } },
                        content = DetailScreenSlots.nextArrow,
                    )
                    // Takes the spare width so cancel and save sit at the row's end.
                    Box(Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
                    // Calls onSave as given; the caller clears the pages and writes the PDF.
                    Button(onClick = onSave) { Text(stringResource(R.string.save_pdf)) }
                }
            }
        }
    }
}

// ── Images and PDFs ─────────────────────────────────────────────────

@Composable
private fun ImageViewer(entry: ClipboardEntry, viewModel: ClipboardViewModel, onBack: () -> Unit) {
    // Decoded on the IO dispatcher and keyed on the path. A missing path or a file that cannot be
    // decoded leaves the bitmap null, so only the black background shows.
    val bitmap by produceState<Bitmap?>(null, entry.filePath) {
        value = entry.filePath?.let { withContext(Dispatchers.IO) { BitmapFactory.decodeFile(it) } }
    }
    // The gesture handler writes these three values and zoomedBy reads them, so the image is drawn
    // as the gestures set it.
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    DetailScaffold(
        title = stringResource(R.string.view_image),
        onBack = onBack,
        floatingActionButton = {
            FloatingActionButton(onClick = { viewModel.scanImageQr(entry) }, content = DetailScreenSlots.scanIcon)
        },
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // Nothing is drawn until the decode has finished.
            bitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = entry.previewText,
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) { detectPreviewGestures(scale, offsetX, offsetY) }
                        .zoomedBy(scale, offsetX, offsetY),
                )
            }
        }
    }
    // An image's QR results offer no editor option; the dialog shows only while a scan runs or
    // results are held.
    QrResultsDialog(viewModel, onOpenInEditor = null)
}

/**
 * Shows one page at a time, with page tools in the menu, a QR scan button and a tap to zoom.
 */
@Composable
private fun PdfViewer(entry: ClipboardEntry, viewModel: ClipboardViewModel, onBack: () -> Unit) {
    // A missing path becomes an empty string, which is then passed to the loaders as it is.
    val path = entry.filePath ?: ""
    // Kept as a MutableIntState so the loaders and the zoom dialog can read the current page from
    // the same holder.
    val pageIndex = remember { mutableIntStateOf(0) }
    var zoomed by remember { mutableStateOf(false) }
    // Loaded once per path; it stays 0 until loaded, so the next button stays disabled until then.
    val pageCount by produceState(0, path) { value = withContext(Dispatchers.IO) { loadPdfPageCount(path) } }
    // Keyed on the page index as well as the path, so each page change renders the new page on the
    // IO dispatcher.
    val page by produceState<Bitmap?>(null, path, pageIndex.intValue) {
        value = withContext(Dispatchers.IO) { loadPdfPageBitmap(path, pageIndex) }
    }
    DetailScaffold(
        title = stringResource(R.string.view_pdf),
        onBack = onBack,
        actions = {
            OverflowMenu(
                listOf(
                    stringResource(R.string.ocr_text) to { viewModel.ocrCurrentPdfPage(entry, pageIndex.intValue) },
                    stringResource(R.string.save_page_pdf) to { viewModel.extractPdfPage(entry, pageIndex.intValue) },
                    stringResource(R.string.save_image) to { viewModel.extractPdfPageImages(entry, pageIndex.intValue) },
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { viewModel.scanPdfPageQr(entry, pageIndex.intValue) },
                content = DetailScreenSlots.scanIcon,
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding), horizontalAlignment = Alignment.CenterHorizontally) {
            // Takes the space above the page controls.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // A tap opens the page larger, to zoom into.
                page?.let {
                    // The whole page area is clickable, so a tap anywhere on the page opens the
                    // zoom dialog.
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = stringResource(R.string.page_label, pageIndex.intValue + 1),
                        modifier = Modifier.fillMaxSize().clickable { zoomed = true },
                    )
                }
            }
            // Prev and next step the index by one and are disabled at the ends. With 5 pages the
            // index runs 0 to 4, and next is disabled at 4.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                IconButton(
                    onClick = { pageIndex.intValue-- },
                    enabled = pageIndex.intValue > 0,
                    content = DetailScreenSlots.previousArrow,
                )
                // Shows the page label for the 1-based page, then the total count.
                Text("${stringResource(R.string.page_label, pageIndex.intValue + 1)} / $pageCount")
                IconButton(
                    onClick = { pageIndex.intValue++ },
                    enabled = pageIndex.intValue < pageCount - 1,
                    content = DetailScreenSlots.nextArrow,
                )
            }
        }
    }
    // The zoom dialog gets the same index holder, so it shows the page on screen.
    if (zoomed) PdfZoomDialog(path, pageIndex, onDismiss = { zoomed = false })
    // For a PDF page the results dialog can also open the page's codes in the editor.
    QrResultsDialog(viewModel, onOpenInEditor = { viewModel.scanPdfPageQrToEditor(entry, pageIndex.intValue) })
}

/** Draws the content scaled and moved as the viewer's zoom gestures set it. */
private fun Modifier.zoomedBy(scale: MutableFloatState, offsetX: MutableFloatState, offsetY: MutableFloatState) = graphicsLayer(
    scaleX = scale.floatValue,
    scaleY = scale.floatValue,
    translationX = offsetX.floatValue,
    translationY = offsetY.floatValue,
)

/** The current page rendered sharper, with pinch zoom and pan. */
@Composable
private fun PdfZoomDialog(path: String, pageIndex: MutableIntState, onDismiss: () -> Unit) {
    // Keyed only on the path and reading the index when it runs. The dialog is composed anew each
    // time it opens, so it renders the page shown at that moment.
    val bitmap by produceState<Bitmap?>(null, path) { value = withContext(Dispatchers.IO) { renderPdfPreview(path, pageIndex) } }
    // Zoom and offset start fresh each time the dialog opens.
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    // Drops the default dialog width so the page can fill the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            // Nothing is drawn until the render has finished.
            bitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = stringResource(R.string.page_label, pageIndex.intValue + 1),
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) { detectZoomPreviewGestures(scale, offsetX, offsetY) }
                        .zoomedBy(scale, offsetX, offsetY),
                )
            }
        }
    }
}

/**
 * The QR codes the last scan found: copy, open (web links) or save each as a clip. A PDF page's
 * codes can also go into a new text clip opened in the editor ([onOpenInEditor]).
 */
@Composable
private fun QrResultsDialog(viewModel: ClipboardViewModel, onOpenInEditor: (() -> Unit)?) {
    // Both come from the view model's state. The results are null when there is nothing to show,
    // and a list, possibly empty, after a scan.
    val results by viewModel.qrResults.collectAsState()
    val scanning by viewModel.qrScanning.collectAsState()
    val codes = results
    // No dialog unless a scan is running or results are held.
    if (!scanning && codes == null) return
    AlertDialog(
        onDismissRequest = viewModel::clearQr,
        title = { Text(stringResource(R.string.scan_content)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The spinner takes priority while scanning. After the scan, an empty or missing
                // result shows the no-codes message.
                when {
                    scanning -> CircularProgressIndicator()
                    codes.isNullOrEmpty() -> Text(stringResource(R.string.no_qr_found))
                    else -> codes.forEach { code ->
                        Text(code, style = MaterialTheme.typography.bodyLarge)
                        Row {
                            TextButton(onClick = { viewModel.copyText(code) }) { Text(stringResource(R.string.copy)) }
                            // The open button appears only for codes that httpUri turns into a web
                            // link.
                            if (viewModel.httpUri(code) != null) {
                                TextButton(onClick = { viewModel.openUrlText(code) }) { Text(stringResource(R.string.open_link)) }
                            }
                            TextButton(onClick = { viewModel.saveQrAsClip(code) }) { Text(stringResource(R.string.save_as_clip)) }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = viewModel::clearQr) { Text(stringResource(R.string.ok)) } },
        dismissButton = if (onOpenInEditor != null && !codes.isNullOrEmpty()) {
            {
                // Clears the results first, so the dialog closes before the editor opens.
                TextButton(onClick = { viewModel.clearQr(); onOpenInEditor() }) { Text(stringResource(R.string.open_in_editor)) }
            }
        } else null,
    )
}

// ── Files and locations ─────────────────────────────────────────────

@Composable
private fun FileViewer(entry: ClipboardEntry, onBack: () -> Unit) {
    // Empty while loading; null when the file is not text or cannot be read.
    val text by produceState<String?>("", entry.filePath) {
        // The binary check runs on the IO dispatcher. A missing path or binary content gives null,
        // and so does any exception from the check or the read, so the screen shows the no-preview
        // message instead of failing.
        val path = entry.filePath
        value = try {
            if (path == null || withContext(Dispatchers.IO) { isProbablyBinary(File(path)) }) null else loadFileText(path)
        } catch (e: Exception) {
            null
        }
    }
    // While the file loads, the text is the empty initial value, so nothing shows yet.
    DetailScaffold(title = stringResource(R.string.view_file), onBack = onBack) { padding ->
        Text(
            text ?: stringResource(R.string.no_content_preview),
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        )
    }
}

@Composable
private fun LocationViewer(entry: ClipboardEntry, viewModel: ClipboardViewModel, onBack: () -> Unit) {
    // The map button hands the entry to the view model's openLocation.
    DetailScaffold(
        title = stringResource(R.string.location),
        onBack = onBack,
        actions = {
            IconButton(onClick = { viewModel.openLocation(entry) }) {
                Icon(Icons.Filled.Map, contentDescription = stringResource(R.string.location))
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            // The name comes first, then the optional text content.
            Text(entry.previewText, style = MaterialTheme.typography.titleMedium)
            entry.textContent?.let { Text(it) }
            // The coordinates are shown as their raw values, latitude first and then longitude,
            // separated by a comma.
            Text("${entry.latitude}, ${entry.longitude}", style = MaterialTheme.typography.bodyLarge)
        }
    }
}
