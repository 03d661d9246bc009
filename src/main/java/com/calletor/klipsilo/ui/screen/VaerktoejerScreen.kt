/*
 * Builds the tools tab as a scrolling list of grouped tool cards. A click on a card can call the
 * view model, open another screen through a callback, launch a system picker or permission
 * request, or set a remembered flag that shows a dialog further down. A conversion card stores its
 * ClipTool in chooser. ChooseClipsDialog then lists only clips of that tool's types and hands the
 * chosen list to the tool's run lambda. Saving a location goes through disclosure, permission
 * request and location-on check, in that order. Deleting goes from a choice dialog to a
 * confirmation dialog through deleteRequest.
 */
package com.calletor.klipsilo.ui.screen

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.MergeType
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.automirrored.filled.TextSnippet
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.ImageSearch
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.hasLocationPermission
import com.calletor.klipsilo.isLocationEnabled
import com.calletor.klipsilo.ui.components.formatTimestamp
import com.calletor.klipsilo.ui.components.typeName
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** A tool that acts on clips the user chooses: which clips fit, how many, and what it does with them. */
private class ClipTool(
    val titleRes: Int,
    val types: Set<ContentType>,
    val multiple: Boolean,
    val run: (List<ClipboardEntry>) -> Unit,
)

/** What the delete confirmation is about: every clip (type null) or the clips of one type. */
private class DeleteRequest(val type: ContentType?, val count: Int)

/**
 * The tools tab: create clips, scan, convert and combine chosen clips, maintenance (backup,
 * restore, delete, unlock) and the guides.
 */
@Composable
fun VaerktøjerScreen(
    viewModel: ClipboardViewModel,
    onOpenQrScanner: () -> Unit,
    onOpenOcrScanner: () -> Unit,
    onOpenKlip: () -> Unit,
    onOpenTips: () -> Unit,
    onOpenLimitations: () -> Unit,
    onOpenWhy: () -> Unit,
    onOpenUseCases: () -> Unit,
) {
    /**
     * The context turns string ids into text outside composable scope, for snackbars, type names
     * and the backup file name, and it also starts the settings activities.
     */
    val context = LocalContext.current
    /**
     * This scope is tied to the screen's composition, so snackbar coroutines launched from click
     * handlers are cancelled when the screen leaves.
     */
    val scope = rememberCoroutineScope()
    /**
     * The host is remembered so the same instance, with its pending messages, survives
     * recomposition; it is the one passed to the Scaffold.
     */
    val snackbarHostState = remember { SnackbarHostState() }
    /**
     * Each collected flow recomposes the screen when it changes. The clips list feeds the backup
     * check, the delete counts and the clip chooser.
     */
    val clips by viewModel.clips.collectAsState()
    /**
     * While this is true the location card is disabled and shows a spinner, so a second lookup
     * cannot be started from this screen.
     */
    val isLocating by viewModel.isLocating.collectAsState()
    /**
     * While maintenance is busy, all four maintenance cards are disabled.
     */
    val maintenanceBusy by viewModel.maintenanceBusy.collectAsState()
    val navigateBack by viewModel.navigateBack.collectAsState()

    // The text conversions ask the editor to close when they are done; no editor is open here, so
    // the request is taken and dropped, or the next editor would close as soon as it opened.
    LaunchedEffect(navigateBack) {
        // After the flag is cleared, the effect runs again with false and does nothing, so each
        // request is cleared once.
        if (navigateBack) viewModel.clearNavigateBack()
    }

    /**
     * Each of these flags shows one dialog below, and that dialog's own buttons or its dismissal
     * clear it again.
     */
    var showDisclosure by remember { mutableStateOf(false) }
    var showPermissionDenied by remember { mutableStateOf(false) }
    var showLocationOff by remember { mutableStateOf(false) }
    var showBackupWarning by remember { mutableStateOf(false) }
    var showDeleteChoice by remember { mutableStateOf(false) }
    /**
     * This is non-null while the delete confirmation is open. It is set only from the delete
     * choice dialog, which closes itself first.
     */
    var deleteRequest by remember { mutableStateOf<DeleteRequest?>(null) }
    /**
     * Holds the tool whose clip chooser is open, or null while no chooser is shown.
     */
    var chooser by remember { mutableStateOf<ClipTool?>(null) }

    fun showMessage(resId: Int) {
        // Each call launches its own coroutine. Because showSnackbar suspends until its message is
        // gone, a second message waits its turn in the host.
        scope.launch { snackbarHostState.showSnackbar(context.getString(resId)) }
    }

    // With access granted, location must also be switched on before the view model reads it.
    fun saveLocation() {
        if (isLocationEnabled(context)) viewModel.saveCurrentLocation() else showLocationOff = true
    }

    /**
     * The callback runs after the system dialog returns, with grants mapping each requested
     * permission to whether it was given.
     */
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        // Coarse access alone is enough to save a location.
        if (grants.values.any { it }) saveLocation() else showPermissionDenied = true
    }
    /**
     * CreateDocument opens the system save dialog with a suggested name. The uri is null when the
     * user cancels, and then nothing is backed up.
     */
    val backupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri -> uri?.let { viewModel.backupClips(it) } }
    /**
     * OpenMultipleDocuments returns an empty list when the user cancels, and that list is passed
     * to restoreClips as it is.
     */
    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> viewModel.restoreClips(uris) }

    /**
     * The ClipTools are built again on every recomposition. The single-clip tools read only the
     * first entry, because the chooser gives them a one-element list holding the tapped clip.
     */
    val textTypes = setOf(ContentType.TEXT)
    val textToPdf = ClipTool(R.string.tool_text_pdf, textTypes, false) {
        // This conversion is called with navigateBack = false; a close request raised by another
        // conversion is cleared by the effect above.
        viewModel.convertTextToPdf("", it.first(), navigateBack = false)
    }
    val textToTxt = ClipTool(R.string.tool_text_txt, textTypes, false) { viewModel.convertTextToFile("", it.first()) }
    val imageToPdf = ClipTool(R.string.tool_image_pdf, setOf(ContentType.IMAGE), false) { viewModel.convertImageToPdf(it.first()) }
    val pdfToImages = ClipTool(R.string.tool_pdf_image, setOf(ContentType.PDF), false) { viewModel.convertPdfToImages(it.first()) }
    val fileToText = ClipTool(R.string.tool_file_text, setOf(ContentType.FILE), false) { viewModel.convertFileToText(it.first()) }
    /**
     * Image and PDF clips both fit this tool, but the chooser keeps a selection to one type, so a
     * run combines images or PDFs and never a mix.
     */
    val combinePdf = ClipTool(R.string.tool_combine, setOf(ContentType.IMAGE, ContentType.PDF), true) { viewModel.combineToPdf(it) }
    val combineTexts = ClipTool(R.string.tool_combine_texts, textTypes, true) { viewModel.combineTextClips(it) }

    /**
     * The Scaffold supplies the top bar and the snackbar host. Its padding is applied before the
     * scroll so the content starts below the bar.
     */
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.tools))
                        Text(
                            stringResource(R.string.tools_subtitle),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            ToolGroup(R.string.tool_group_create)
            ToolItem(Icons.Filled.ContentPaste, R.string.save_current_clipboard) { viewModel.saveCurrentClipboard() }
            ToolItem(Icons.Filled.EditNote, R.string.tool_create_text) { viewModel.createEmptyClip() }
            // isLocating both labels and disables this card, so taps are ignored until the current
            // lookup ends.
            ToolItem(
                Icons.Filled.LocationOn,
                R.string.tool_location,
                subtitle = if (isLocating) stringResource(R.string.location_finding) else null,
                enabled = !isLocating,
                busy = isLocating,
            ) {
                // The disclosure comes before the system's permission request, and only then.
                if (hasLocationPermission(context)) saveLocation() else showDisclosure = true
            }

            ToolGroup(R.string.tool_group_ocr)
            ToolItem(Icons.Filled.QrCodeScanner, R.string.tool_qr, onClick = onOpenQrScanner)
            ToolItem(Icons.Filled.DocumentScanner, R.string.tool_ocr_camera, onClick = onOpenOcrScanner)
            // Recognizing text in a stored image is done from the image's own action sheet.
            ToolItem(Icons.Filled.ImageSearch, R.string.tool_ocr_image, onClick = onOpenKlip)

            ToolGroup(R.string.tool_group_convert)
            // Each conversion card only opens the chooser; the tool itself runs once a clip has
            // been picked.
            listOf(
                Icons.Filled.PictureAsPdf to textToPdf,
                Icons.Filled.Description to textToTxt,
                Icons.Filled.Image to imageToPdf,
                Icons.Filled.Collections to pdfToImages,
                Icons.AutoMirrored.Filled.TextSnippet to fileToText,
                Icons.AutoMirrored.Filled.MergeType to combinePdf,
                Icons.AutoMirrored.Filled.Notes to combineTexts,
            ).forEach { (icon, tool) -> ToolItem(icon, tool.titleRes) { chooser = tool } }
            // Annotating needs the PDF's own screen, opened from its action sheet in Klip.
            ToolItem(Icons.Filled.Draw, R.string.tool_annotate_pdf, onClick = onOpenKlip)

            ToolGroup(R.string.tool_group_maintenance)
            ToolItem(Icons.Filled.Backup, R.string.maintenance_backup, enabled = !maintenanceBusy) {
                // With no clips stored, the warning and the save dialog are skipped and a snackbar
                // is shown instead.
                if (clips.isEmpty()) showMessage(R.string.no_clips_to_backup) else showBackupWarning = true
            }
            ToolItem(Icons.Filled.Restore, R.string.maintenance_restore, enabled = !maintenanceBusy) {
                // Only zip documents are offered, the same type the backup writes.
                restoreLauncher.launch(arrayOf("application/zip"))
            }
            ToolItem(Icons.Filled.DeleteSweep, R.string.maintenance_delete, enabled = !maintenanceBusy) {
                showDeleteChoice = true
            }
            ToolItem(Icons.Filled.LockOpen, R.string.maintenance_unlock, enabled = !maintenanceBusy) {
                // unlockAllClips returns a value at once, and the snackbar helper turns that value
                // into its message. The snackbar runs in a coroutine because showing it suspends.
                val unlocked = viewModel.unlockAllClips()
                scope.launch { clipsUnlockedSnackbar(snackbarHostState, context, unlocked) }
            }

            ToolGroup(R.string.tool_group_guide)
            ToolItem(Icons.Filled.Lightbulb, R.string.tips, onClick = onOpenTips)
            ToolItem(Icons.Filled.Info, R.string.tool_limitations, onClick = onOpenLimitations)
            ToolItem(Icons.AutoMirrored.Filled.HelpOutline, R.string.tool_why, onClick = onOpenWhy)
            ToolItem(Icons.Filled.Checklist, R.string.tool_use_cases, onClick = onOpenUseCases)
            Spacer(Modifier.size(16.dp))
        }
    }

    /**
     * The dialog receives only clips whose type the tool accepts. On a choice, chooser is cleared
     * before the tool runs, so the dialog closes first.
     */
    chooser?.let { tool ->
        ChooseClipsDialog(
            tool = tool,
            clips = clips.filter { it.contentType in tool.types },
            onDismiss = { chooser = null },
            onChosen = { chosen ->
                chooser = null
                tool.run(chosen)
            },
        )
    }

    /**
     * Only Continue starts the system permission request, while Cancel or dismissing ends the flow
     * without one.
     */
    if (showDisclosure) {
        AlertDialog(
            onDismissRequest = { showDisclosure = false },
            title = { Text(stringResource(R.string.location_disclosure_title)) },
            text = { Text(stringResource(R.string.location_disclosure_body)) },
            confirmButton = {
                TextButton(onClick = {
                    showDisclosure = false
                    permissionLauncher.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    )
                }) { Text(stringResource(R.string.continue_label)) }
            },
            dismissButton = {
                TextButton(onClick = { showDisclosure = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    if (showPermissionDenied) {
        // Confirm opens the app's details page in system settings, where a denied permission can
        // be granted.
        SettingsDialog(
            titleRes = R.string.location_permission_denied_title,
            bodyRes = R.string.location_permission_denied_body,
            onDismiss = { showPermissionDenied = false },
        ) {
            // The app's own settings page, where location access can be allowed.
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        }
    }

    if (showLocationOff) {
        // Shown when access is granted but location is switched off on the device. Its confirm
        // button opens the location settings.
        SettingsDialog(
            titleRes = R.string.location_disabled_title,
            bodyRes = R.string.location_disabled_body,
            onDismiss = { showLocationOff = false },
        ) { Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) }
    }

    /**
     * Continue closes the warning and opens the save dialog with a suggested name made of the app
     * name, "_backup_" and the current day as yyyy-MM-dd. Locale.US keeps that pattern and its
     * digits fixed whatever the device language.
     */
    if (showBackupWarning) {
        AlertDialog(
            onDismissRequest = { showBackupWarning = false },
            title = { Text(stringResource(R.string.maintenance_backup)) },
            text = { Text(stringResource(R.string.backup_unencrypted_warning)) },
            confirmButton = {
                TextButton(onClick = {
                    showBackupWarning = false
                    val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                    backupLauncher.launch("${context.getString(R.string.app_name)}_backup_$date.zip")
                }) { Text(stringResource(R.string.backup_continue)) }
            },
            dismissButton = {
                TextButton(onClick = { showBackupWarning = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    /**
     * The counts are recomputed on each recomposition while the dialog shows, and they follow the
     * declared order of ContentType. Example: three text clips, two PDFs and no images give a text
     * row with (3) and a PDF row with (2), and no image row.
     */
    if (showDeleteChoice) {
        // All clips, or the clips of one type; only the types that have clips are offered.
        val counts = ContentType.entries.associateWith { type -> clips.count { it.contentType == type } }
            .filterValues { it > 0 }
        // The choice rows are the only way forward, so the confirm slot is an empty placeholder
        // and Cancel is the only button.
        AlertDialog(
            onDismissRequest = { showDeleteChoice = false },
            title = { Text(stringResource(R.string.maintenance_delete)) },
            text = {
                Column {
                    if (clips.isEmpty()) Text(stringResource(R.string.no_clips_yet))
                    else ChoiceRow(stringResource(R.string.delete_all) + " (${clips.size})") {
                        showDeleteChoice = false
                        // Picking a row closes this dialog and opens the confirmation. The count
                        // passed for all clips leaves out locked clips, while this row's label
                        // shows clips.size.
                        deleteRequest = DeleteRequest(null, clips.count { !it.isLocked })
                    }
                    counts.forEach { (type, count) ->
                        ChoiceRow("${typeName(context, type)} ($count)") {
                            showDeleteChoice = false
                            // For a single type, the count passed is the row's own count, which
                            // includes locked clips of that type.
                            deleteRequest = DeleteRequest(type, count)
                        }
                    }
                }
            },
            confirmButton = VaerktoejerScreenSlots.emptyPlaceholder,
            dismissButton = {
                TextButton(onClick = { showDeleteChoice = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    /**
     * Only the delete-all text shows a count; the per-type text takes none. Confirm clears the
     * request before deleting, so the dialog closes at once.
     */
    deleteRequest?.let { request ->
        AlertDialog(
            onDismissRequest = { deleteRequest = null },
            title = {
                Text(if (request.type == null) stringResource(R.string.delete_all) else typeName(context, request.type))
            },
            text = {
                Text(
                    if (request.type == null) stringResource(R.string.delete_all_confirm_count, request.count)
                    else stringResource(R.string.delete_type_confirm)
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    deleteRequest = null
                    // The undo offer that follows is shown by the app's snackbar.
                    if (request.type == null) viewModel.deleteAllClipsWithUndo() else viewModel.deleteClipsByType(request.type)
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteRequest = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * The section heading drawn above each group of tool cards.
 */
@Composable
private fun ToolGroup(titleRes: Int) {
    Text(
        text = stringResource(titleRes),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
    )
}

/**
 * A tool card: when disabled it is drawn at half opacity and ignores clicks, and busy adds a small
 * spinner at its end.
 */
@Composable
private fun ToolItem(
    icon: ImageVector,
    titleRes: Int,
    subtitle: String? = null,
    enabled: Boolean = true,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled, onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        // A null subtitle leaves supportingContent null, so the item has no second line.
        ListItem(
            headlineContent = { Text(stringResource(titleRes)) },
            supportingContent = subtitle?.let { { Text(it) } },
            leadingContent = { Icon(icon, contentDescription = null) },
            trailingContent = if (busy) {
                { CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp) }
            } else null,
            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        )
    }
}

/**
 * A full-width tappable line in a dialog body. The padding comes after clickable, so the 12 dp
 * above and below belong to the tap area.
 */
@Composable
private fun ChoiceRow(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp)
    )
}

/** Tells the user what is missing, with a way to the system settings that [intent] opens. */
@Composable
private fun SettingsDialog(titleRes: Int, bodyRes: Int, onDismiss: () -> Unit, intent: () -> Intent) {
    // The context is taken here to start the activity that the intent describes.
    val context = LocalContext.current
    // Confirm calls onDismiss first, and only then builds the intent and starts it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(titleRes)) },
        text = { Text(stringResource(bodyRes)) },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                context.startActivity(intent())
            }) { Text(stringResource(R.string.open_settings)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * The clips a tool can use. A single-clip tool runs on the clip tapped; a combining tool takes
 * two or more ticked clips, all of one type (the type of the first one ticked).
 */
@Composable
private fun ChooseClipsDialog(
    tool: ClipTool,
    clips: List<ClipboardEntry>,
    onDismiss: () -> Unit,
    onChosen: (List<ClipboardEntry>) -> Unit,
) {
    // The context is needed for type names and timestamps, which are formatted outside composable
    // string lookups.
    val context = LocalContext.current
    // Holds the ticked clips in the order they were ticked. The list starts empty each time the
    // dialog opens, because the dialog leaves composition whenever chooser is null.
    var chosen by remember { mutableStateOf(listOf<ClipboardEntry>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.choose_clip)) },
        text = {
            Column {
                Text(stringResource(tool.titleRes), style = MaterialTheme.typography.titleSmall)
                if (tool.multiple) Text(stringResource(R.string.select_at_least_two), style = MaterialTheme.typography.bodySmall)
                // When no clips fit, only this message shows and the empty list below draws
                // nothing.
                if (clips.isEmpty()) Text(stringResource(R.string.no_clips_yet), modifier = Modifier.padding(top = 12.dp))
                // The list is capped at 360 dp, so a long list scrolls inside the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Rows are keyed by clip id, so each row keeps its identity when the list
                    // changes.
                    items(clips, key = { it.id }) { entry ->
                        val ticked = chosen.any { it.id == entry.id }
                        // A row can be ticked only if nothing is ticked yet or it matches the
                        // first ticked clip's type. Example: ticking an image first disables every
                        // PDF row until all images are unticked again. A ticked row stays enabled
                        // so it can be unticked.
                        val allowed = chosen.isEmpty() || entry.contentType == chosen.first().contentType
                        // The toggle removes by id or appends, so chosen keeps the ticking order,
                        // and that list is what the tool receives.
                        val toggle = {
                            chosen = if (ticked) chosen.filterNot { it.id == entry.id } else chosen + entry
                        }
                        ListItem(
                            headlineContent = {
                                Text(
                                    entry.previewText.ifBlank { stringResource(R.string.untitled_clip) },
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            supportingContent = {
                                Text("${typeName(context, entry.contentType)} • ${formatTimestamp(context, entry.timestamp)}")
                            },
                            leadingContent = if (tool.multiple) {
                                { Checkbox(checked = ticked, onCheckedChange = { toggle() }, enabled = ticked || allowed) }
                            } else null,
                            modifier = Modifier.clickable(enabled = !tool.multiple || ticked || allowed) {
                                // A single-clip tool ignores chosen and hands over the tapped clip
                                // straight away.
                                if (tool.multiple) toggle() else onChosen(listOf(entry))
                            },
                        )
                    }
                }
            }
        },
        // A single clip is chosen by tapping it, so only the combining tools have a confirm button.
        confirmButton = if (tool.multiple) {
            {
                // The button is enabled only from two ticked clips up, since a single clip cannot
                // be combined.
                TextButton(onClick = { onChosen(chosen) }, enabled = chosen.size >= 2) {
                    Text(stringResource(tool.titleRes))
                }
            }
        } else VaerktoejerScreenSlots.emptyPlaceholder,
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}
