/*
 * Shows a PDF clip's form fields as editable inputs under a rendered page preview, and passes the
 * filled values to the view model to write the PDF. The entry comes from a direct view model
 * lookup, or from the observed clips list until that lookup returns. Once the entry is known, the
 * view model loads its fields, which seed a saveable map of string values keyed by fully qualified
 * name. Edits update that map and mark it dirty, so back presses go through a discard dialog. The
 * view model's navigateBack flag, not the save button, is what leaves the screen after a save.
 */
package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.FormFieldInfo
import com.calletor.klipsilo.data.repository.FormFieldType
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Draws one of three states: a spinner while the lookup is pending, a not-found message once it
 * has finished without a match, or the form itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormFillScreen(
    entryId: Long,
    viewModel: ClipboardViewModel,
    onNavigateBack: () -> Unit
) {
    // The context is used only to read string resources.
    val context = LocalContext.current
    val clips by viewModel.clips.collectAsState()
    // Held with plain remember, so a configuration change drops it and the keyed effect below
    // looks the entry up again.
    val entryFromDao = remember { mutableStateOf<ClipboardEntry?>(null) }
    // Separates "not looked up yet" from "looked up, nothing found"; a null entry alone cannot
    // tell these apart.
    val daoLookupDone = remember { mutableStateOf(false) }

    LaunchedEffect(entryId) {
        // The result may be null; the flag is set either way so the screen stops waiting.
        entryFromDao.value = viewModel.getClip(entryId)
        daoLookupDone.value = true
    }

    // The direct lookup wins, and the clips list is only a fallback. An entry already in the list
    // therefore shows before the lookup returns, and it still shows if the lookup returns null.
    val currentEntry = entryFromDao.value ?: clips.find { it.id == entryId }

    val formFields by viewModel.formFields.collectAsState()
    val formFieldsLoading by viewModel.formFieldsLoading.collectAsState()
    val isConverting by viewModel.isConverting.collectAsState()

    // Page preview state.
    var pageIndex by remember { mutableIntStateOf(0) }
    // Stays 0 until the count is read, and 0 or 1 hides the page navigation row.
    var pageCount by remember { mutableIntStateOf(0) }
    // The State object is kept separately so it can be handed to the disposable effect, while
    // pageBitmap below delegates to the same state.
    val pageBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    var pageBitmap by pageBitmapState

    // Tracks unsaved edits so a back press asks before discarding them.
    val dirty = remember { mutableStateOf(false) }
    // Set to true by the system back handler and by the top bar arrow, but only when there are
    // unsaved edits.
    val showDiscardDialog = remember { mutableStateOf(false) }

    // Form values keyed by fully qualified field name, saved with a mapSaver
    // so the filled inputs survive configuration changes.
    val valuesSaver = mapSaver(save = { it }, restore = { saved -> saved.mapValues { it.value as String } })
    // Every value is a string: "true" or "false" for checkboxes, the option text for radio and
    // choice fields, and the raw text otherwise. The restore step casts each saved entry back to
    // String.
    var values by rememberSaveable(stateSaver = valuesSaver) {
        mutableStateOf(emptyMap<String, String>())
    }

    // Raised by the view model when the screen should close, for example after a save completes.
    val navigateBack by viewModel.navigateBack.collectAsState()

    // Leave the screen when the view model asks for it.
    LaunchedEffect(navigateBack) {
        // Clearing dirty and the flag before navigating means no discard dialog appears, and the
        // same flag value cannot trigger a second navigation.
        if (navigateBack) {
            dirty.value = false
            viewModel.clearFormFields()
            viewModel.clearNavigateBack()
            onNavigateBack()
        }
    }

    // Early-return only while the DAO lookup is genuinely pending. Once it
    // has completed without a match, fall through to the not-found fallback
    // below instead of spinning forever on a stale or invalid id.
    if (currentEntry == null && !daoLookupDone.value) {
        // Reached only while the lookup is pending and the clips list has no match either.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
        return
    }

    // At this point the lookup has finished and neither source has an entry with this id.
    if (currentEntry == null) {
        // No entry with this id: offer a way back.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = context.getString(R.string.clip_not_found),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.size(16.dp))
                // Goes straight back without consulting the dirty flag or clearing form fields.
                TextButton(onClick = onNavigateBack) {
                    Text(context.getString(R.string.back))
                }
            }
        }
        return
    }

    // Load the form fields whenever the entry changes.
    LaunchedEffect(currentEntry.id) {
        // Keyed by the id, not the entry object, so a refreshed copy of the same clip from the
        // list does not reload the fields.
        viewModel.loadFormFields(currentEntry)
    }

    // Release the page bitmap and the form state when the screen leaves composition.
    DisposableEffect(Unit) { FormFillDisposable(viewModel, pageBitmapState) }

    // Seed values from the fields' current values once they arrive.
    LaunchedEffect(formFields) {
        // A null value means the fields are not loaded yet. The effect runs again when formFields
        // emits a new value.
        val fields = formFields ?: return@LaunchedEffect
        fields.forEach { field ->
            if (field.fullyQualifiedName !in values) {
                // Only names missing from values are seeded, so values restored after rotation or
                // already edited are kept. A checkbox holding "Yes" seeds "true", while "Off",
                // blank or null seed "false". Other fields with a null value seed "".
                val initial = when (field.type) {
                    FormFieldType.CHECKBOX -> {
                        // Checked only when the field holds a non-blank value other than "Off".
                        val current = field.currentValue
                        if (current != null && current.isNotBlank() && current != "Off") "true" else "false"
                    }
                    else -> field.currentValue ?: ""
                }
                // A new map is assigned each time so the state change is observed. Seeding does
                // not set dirty, so opening the screen and leaving it asks nothing.
                values = values + (field.fullyQualifiedName to initial)
            }
        }
    }

    // Read the page count off the main thread.
    val filePath = currentEntry.filePath
    // Keyed by the path, so the count is read again only if the file changes. A null path leaves
    // the count at 0.
    LaunchedEffect(filePath) {
        if (filePath != null) {
            pageCount = withContext(Dispatchers.IO) {
                try {
                    // The use blocks close the renderer and descriptor on every path. Any
                    // exception, such as a missing or unreadable file, yields 0 pages.
                    ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                        PdfRenderer(descriptor).use { renderer -> renderer.pageCount }
                    }
                } catch (e: Exception) {
                    0
                }
            }
        }
    }
    // Render the current page off the main thread, recycling the previous bitmap first.
    LaunchedEffect(filePath, pageIndex) {
        // The effect restarts on every page change, and a restart cancels the render still in
        // progress.
        if (filePath != null) {
            // The old bitmap is taken off the screen and recycled before the new page is rendered,
            // so only one page bitmap is held at a time.
            pageBitmap?.also { pageBitmap = null }?.recycle()
            // The bitmap matches the page size in PDF points. A 612 by 792 point page gives a 612
            // by 792 ARGB_8888 bitmap of 1,938,816 bytes.
            pageBitmap = withContext(Dispatchers.IO) {
                try {
                    ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                        PdfRenderer(descriptor).use { renderer ->
                            renderer.openPage(pageIndex).use { page ->
                                val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                                // With no clip and no transform, the whole page is drawn scaled to
                                // fill the bitmap.
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                bitmap
                            }
                        }
                    }
                } catch (e: Exception) {
                    // On failure the preview stays empty, because the old bitmap was already
                    // cleared above.
                    null
                }
            }
        }
    }

    // Handles system back the same way as the top bar arrow: the dialog opens when there are
    // edits, and otherwise the fields are cleared before leaving.
    BackHandler {
        if (dirty.value) {
            showDiscardDialog.value = true
        } else {
            viewModel.clearFormFields()
            onNavigateBack()
        }
    }

    // The save button stays disabled while there is no file path or while a conversion runs, which
    // blocks repeated taps during a write. fillForm receives the whole values map, including
    // seeded values that were never edited.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = context.getString(R.string.fill_form)
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (dirty.value) { showDiscardDialog.value = true }
                        else { viewModel.clearFormFields(); onNavigateBack() }
                    }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = context.getString(R.string.back)
                        )
                    }
                },
                actions = {
                    Button(
                        onClick = {
                            viewModel.fillForm(currentEntry, values)
                        },
                        enabled = currentEntry.filePath != null && !isConverting
                    ) { Text(context.getString(R.string.save_pdf)) }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start
        ) {
            // Page preview.
            pageBitmap?.let { bitmap ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // Fit scales the page to the screen width and keeps its aspect ratio.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = context.getString(R.string.pdf),
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // Page navigation.
            if (pageCount > 1) {
                // With a pageCount of 3, the label runs from "1 / 3" to "3 / 3".
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both the enabled flag and the click handler check the bounds, so pageIndex
                    // stays within 0 to pageCount minus 1.
                    IconButton(
                        onClick = { if (pageIndex > 0) pageIndex-- },
                        enabled = pageIndex > 0
                    ) { FormFillScreenSlots.previousArrow() }
                    Text(
                        text = "${pageIndex + 1} / $pageCount",
                        style = MaterialTheme.typography.labelMedium
                    )
                    IconButton(
                        onClick = { if (pageIndex < pageCount - 1) pageIndex++ },
                        enabled = pageIndex < pageCount - 1
                    ) { FormFillScreenSlots.nextArrow() }
                }
            }

            // Loading spinner while fields are being loaded off-thread.
            if (formFieldsLoading) {
                // The spinner replaces the field list for as long as the view model reports
                // loading.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) { CircularProgressIndicator() }
            } else {
                val fields = formFields
                // Fields that are not loaded (null) and a form with no fields both show the same
                // message.
                if (fields.isNullOrEmpty()) {
                    Text(
                        text = context.getString(R.string.no_form_fields),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(16.dp)
                    )
                } else {
                    // One input per field, matching its type.
                    Text(
                        text = context.getString(R.string.fill_form_fields),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                    // A field not yet seeded is shown with "" until the seeding effect adds it.
                    fields.forEach { field ->
                        val v = values[field.fullyQualifiedName] ?: ""
                        // This is the only place that sets dirty, so only a real user edit
                        // triggers the discard prompt.
                        FormFieldRow(
                            field = field,
                            value = v,
                            onValueChange = { newVal ->
                                values = values + (field.fullyQualifiedName to newVal)
                                dirty.value = true
                            }
                        )
                    }
                    Spacer(Modifier.size(16.dp))
                }
            }
        }
    }

    if (showDiscardDialog.value) {
        // Confirming clears the form fields and leaves. Cancelling or tapping outside only hides
        // the dialog and keeps the edits.
        AlertDialog(
            onDismissRequest = { showDiscardDialog.value = false },
            title = { Text(context.getString(R.string.discard_changes)) },
            text = { Text(context.getString(R.string.discard_changes_message)) },
            confirmButton = {
                TextButton(onClick = {
                    showDiscardDialog.value = false
                    viewModel.clearFormFields()
                    onNavigateBack()
                }) { Text(context.getString(R.string.discard)) }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardDialog.value = false }) {
                    Text(context.getString(R.string.cancel))
                }
            }
        )
    }
}

/**
 * Shows the field's name, then an input chosen by its type. Every input reports a string through
 * onValueChange and keeps no state of its own.
 */
@Composable
private fun FormFieldRow(
    field: FormFieldInfo,
    value: String,
    onValueChange: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = field.name,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        when (field.type) {
            FormFieldType.CHECKBOX -> {
                // Only the exact string "true" checks the box, and any other value shows it
                // unchecked.
                val checked = value == "true"
                Checkbox(
                    checked = checked,
                    onCheckedChange = { onValueChange(if (it) "true" else "false") }
                )
            }
            // Radio and choice fields both list their options this way. A tap on the row or on the
            // button selects the option, and a value matching no option leaves none selected.
            FormFieldType.RADIO, FormFieldType.CHOICE -> {
                // Show every option with a radio button and update the string value on change.
                field.options.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onValueChange(option) },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = value == option,
                            onClick = { onValueChange(option) }
                        )
                        Text(
                            text = option,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
            else -> {
                // Any other field type gets free text, and every keystroke is passed up unchanged.
                OutlinedTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
