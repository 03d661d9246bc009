/*
 * Shows a modal bottom sheet of actions for one saved clip and runs the chosen action. The rows
 * depend on the clip's content type and on which optional callbacks the caller passes. Rows that
 * need only the clip call the view model directly, and conversionRows supplies the conversions for
 * each type. Most rows dismiss the sheet first and then run their action. Saving to Downloads goes
 * through the local saveFile, which on older API levels can hand off to the permission launcher
 * through the shared fileToDownload state. Locked clips keep every row visible but disable the
 * editor, rename and delete rows.
 */
package com.calletor.klipsilo.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Html
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pages
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.viewmodel.ClipboardViewModel

/**
 * Bottom sheet of actions for a saved clip: viewing, converting and managing it.
 */
@Composable
fun ClipActionSheet(
    entry: ClipboardEntry,
    viewModel: ClipboardViewModel,
    onView: () -> Unit,
    onViewPresentation: (() -> Unit)? = null,
    onRename: (() -> Unit)? = null,
    onFindLinks: (() -> Unit)? = null,
    onConvertToPdf: (() -> Unit)? = null,
    onConvertToHtml: (() -> Unit)? = null,
    onConvertHtmlToPdf: (() -> Unit)? = null,
    onTryAsText: (() -> Unit)? = null,
    onOcrImage: (() -> Unit)? = null,
    onAnnotatePdf: (() -> Unit)? = null,
    onFillForm: (() -> Unit)? = null,
    onEditPages: (() -> Unit)? = null,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Holds the clip that is waiting for the storage permission result, or null when no save is
    // pending. It is remembered so it survives recomposition while the permission dialog is
    // showing.
    val fileToDownload = remember { mutableStateOf<ClipboardEntry?>(null) }

    // Pre-API 29 only: request WRITE_EXTERNAL_STORAGE right before a save needs it.
    val writePermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val pending = fileToDownload.value
        // The pending clip is cleared before any other step, so a later permission result cannot
        // save the same clip a second time.
        fileToDownload.value = null
        // If permission is granted, the save runs and the sheet closes. If it is denied,
        // showSaveFailed is called and the sheet stays open. If it is granted but nothing is
        // pending, nothing happens.
        if (granted && pending != null) {
            viewModel.saveFileToDownloads(pending)
            onDismiss()
        } else if (!granted) {
            viewModel.showSaveFailed()
        }
    }

    // There are three paths. On API 29 and above, the save runs at once with no permission check.
    // On older versions, it also runs at once when the permission is already held. Otherwise the
    // clip is stored and the permission is requested. The sheet is dismissed only once a save has
    // started, so while the dialog is up the sheet stays open and the launcher callback finishes
    // the save.
    fun saveFile(entry: ClipboardEntry) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            viewModel.saveFileToDownloads(entry)
            onDismiss()
        } else if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            viewModel.saveFileToDownloads(entry)
            onDismiss()
        } else {
            // Remember the clip and ask for the permission; the launcher callback finishes the save.
            fileToDownload.value = entry
            writePermLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    // Zero content insets stop the sheet from adding its own window padding. The column below
    // applies navigationBarsPadding itself.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        // Scrolls vertically because a PDF clip with several optional callbacks can have more rows
        // than fit on screen.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 24.dp)
        ) {
            // Header — title on a single ellipsized line, then the clip's info on its own line.
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // A preview that is empty or only whitespace falls back to the untitled label, and
                // a long preview is cut to a single line.
                Text(
                    entry.previewText.ifBlank { context.getString(R.string.untitled_clip) },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.size(2.dp))
                Text(
                    text = clipInfo(context, entry),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Open/View.
            if (entry.contentType == ContentType.TEXT) {
                // Dismisses the sheet, then calls onViewPresentation. If the caller passed none,
                // it falls back to onView, so both text rows then lead to the same callback.
                SheetRow(Icons.Filled.Visibility, context.getString(R.string.text_presentation), onClick = {
                    onDismiss(); (onViewPresentation ?: onView)()
                })
                // Unlike most rows, this one calls onView before onDismiss. It is disabled while
                // the clip is locked, but the presentation row above stays usable.
                SheetRow(Icons.Filled.Edit, context.getString(R.string.text_editor), enabled = !entry.isLocked, onClick = {
                    onView(); onDismiss()
                })
            } else {
                SheetRow(Icons.Filled.Visibility, context.getString(R.string.view_content), onClick = {
                    onView(); onDismiss()
                })
            }

            // Dismisses before sharing, so the sheet is already closing when shareClip runs.
            SheetRow(Icons.Filled.Share, context.getString(R.string.share)) {
                onDismiss(); viewModel.shareClip(entry)
            }

            // Only file, PDF and image clips can be saved, so text clips never show this row. The
            // row does not call onDismiss itself because saveFile decides when to dismiss.
            if (entry.contentType == ContentType.FILE || entry.contentType == ContentType.PDF || entry.contentType == ContentType.IMAGE) {
                SheetRow(Icons.Filled.Download, context.getString(R.string.save_to_downloads)) {
                    saveFile(entry)
                }
            }

            // Conversions offered for this clip's type.
            conversionRows(entry, viewModel, context).forEach { (icon, label, action) ->
                SheetRow(icon, label) { onDismiss(); action() }
            }
            // Each optional-callback row appears only when its callback is non-null. Rows follow
            // the order of this code, after the type-based conversions, and each one dismisses
            // before invoking its callback.
            if (onConvertToPdf != null) {
                SheetRow(Icons.Filled.PictureAsPdf, context.getString(R.string.convert_to_pdf)) {
                    onDismiss(); onConvertToPdf()
                }
            }
            if (onConvertToHtml != null) {
                SheetRow(Icons.Filled.Html, context.getString(R.string.pdf_to_html)) {
                    onDismiss(); onConvertToHtml()
                }
            }
            if (onConvertHtmlToPdf != null) {
                SheetRow(Icons.Filled.PictureAsPdf, context.getString(R.string.html_to_pdf)) {
                    onDismiss(); onConvertHtmlToPdf()
                }
            }
            if (onTryAsText != null) {
                SheetRow(Icons.Filled.TextFields, context.getString(R.string.try_as_text)) {
                    onDismiss(); onTryAsText()
                }
            }
            if (onOcrImage != null) {
                SheetRow(Icons.Filled.Image, context.getString(R.string.tool_ocr_image)) {
                    onDismiss(); onOcrImage()
                }
            }
            if (onAnnotatePdf != null) {
                SheetRow(Icons.Filled.Edit, context.getString(R.string.tool_annotate_pdf)) {
                    onDismiss(); onAnnotatePdf()
                }
            }
            if (onFillForm != null) {
                SheetRow(Icons.Filled.FactCheck, context.getString(R.string.fill_form)) {
                    onDismiss(); onFillForm()
                }
            }
            if (onEditPages != null) {
                SheetRow(Icons.Filled.Pages, context.getString(R.string.edit_pages)) {
                    onDismiss(); onEditPages()
                }
            }

            // Rename appears only if the caller supplies it, and it is disabled for locked clips
            // like delete and the text editor.
            if (onRename != null) {
                SheetRow(Icons.Filled.Edit, context.getString(R.string.rename), enabled = !entry.isLocked) {
                    onDismiss(); onRename()
                }
            }
            // Duplicating is offered for every content type and is handled entirely by the view
            // model.
            SheetRow(Icons.Filled.ContentCopy, context.getString(R.string.duplicate)) {
                onDismiss(); viewModel.duplicateClip(entry)
            }
            if (onFindLinks != null) {
                SheetRow(Icons.Filled.Link, context.getString(R.string.find_links)) {
                    onDismiss(); onFindLinks()
                }
            }

            // The icon shows the current state: a locked clip shows the closed lock. This row is
            // never disabled, so it is the only way to unlock a clip. It toggles before
            // dismissing.
            val lockIcon = if (entry.isLocked) Icons.Filled.Lock else Icons.Filled.LockOpen
            SheetRow(lockIcon, context.getString(R.string.lock_or_unlock)) {
                viewModel.toggleLock(entry); onDismiss()
            }
            // Delete is disabled while the clip is locked. For example, a locked clip shows this
            // row at reduced opacity until the lock row above unlocks it.
            SheetRow(Icons.Filled.Delete, context.getString(R.string.delete), enabled = !entry.isLocked) {
                onDismiss(); onDelete()
            }
        }
    }
}

/**
 * Draws one action row with an icon and a label. A disabled row is drawn at 0.38 alpha and passes
 * enabled = false through to hapticClickable along with onClick. The icon has no content
 * description because the label beside it names the action.
 */
@Composable
private fun SheetRow(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.38f)
            .hapticClickable(onClick = onClick, enabled = enabled)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(16.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

// Conversions offered for the clip's content type; other types get none.
private fun conversionRows(
    entry: ClipboardEntry,
    viewModel: ClipboardViewModel,
    context: Context,
): List<Triple<ImageVector, String, () -> Unit>> = when (entry.contentType) {
    // Each Triple is destructured by the caller as icon, label and action, and the caller wraps
    // the action so the sheet dismisses first. Both text conversions pass textContent, or an empty
    // string when it is null, along with the entry itself. Content types not listed here get an
    // empty list and show no conversion rows.
    ContentType.TEXT -> listOf(
        Triple(Icons.Filled.PictureAsPdf, context.getString(R.string.text_to_pdf), { viewModel.convertTextToPdf(entry.textContent ?: "", entry) }),
        Triple(Icons.Filled.InsertDriveFile, context.getString(R.string.text_to_txt), { viewModel.convertTextToFile(entry.textContent ?: "", entry) }),
    )
    // Images get a single conversion, to PDF, which passes only the entry.
    ContentType.IMAGE -> listOf(
        Triple(Icons.Filled.PictureAsPdf, context.getString(R.string.image_to_pdf), { viewModel.convertImageToPdf(entry) }),
    )
    // PDFs get two conversions, to images and to text. Both pass only the entry, and any
    // conversions supplied as callbacks are added as separate rows below.
    ContentType.PDF -> listOf(
        Triple(Icons.Filled.Image, context.getString(R.string.pdf_to_image), { viewModel.convertPdfToImages(entry) }),
        Triple(Icons.Filled.TextFields, context.getString(R.string.pdf_to_text), { viewModel.convertPdfToText(entry) }),
    )
    // Generic files get a single conversion, to text, which passes only the entry.
    ContentType.FILE -> listOf(
        Triple(Icons.Filled.TextFields, context.getString(R.string.file_to_text), { viewModel.convertFileToText(entry) }),
    )
    else -> emptyList()
}
