/*
 * Sits between the screens and ClipboardRepository: screens read StateFlows for clips, busy flags,
 * scan results, navigation requests, share selection and the undo offer, and call action methods
 * that launch coroutines in viewModelScope, move file and PDF work onto ioDispatcher, and report
 * each outcome as a localized toast. Most conversions follow one pattern: return at once if
 * isConverting is set, set it, resolve the clip's file path, run a helper, request a scroll to the
 * top on success and clear the flag in finally. Toasts pass through toast(), which holds them in
 * queuedToasts while an undo offer exists and releases them when setUndoOffer(null) is called.
 * Deletion with undo parks entries in pendingDeletes for undoTimeoutMs, guarded by undoMutex,
 * before their files are removed; undoDelete restores all still pending. New clips get
 * System.nanoTime() ids, and the UI consumes navigation flags and later clears them through the
 * clear methods.
 */
package com.calletor.klipsilo.viewmodel

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcelable
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.LocaleHelper
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.db.SnipDatabase
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.data.repository.FormFieldInfo
import com.calletor.klipsilo.data.repository.PdfAnnotation
import com.calletor.klipsilo.data.repository.PdfStroke
import com.calletor.klipsilo.data.repository.SaveClipResult
import com.calletor.klipsilo.data.repository.ScannedItem
import com.calletor.klipsilo.data.repository.isProbablyBinary
import com.calletor.klipsilo.data.settings.ThemeMode
import com.calletor.klipsilo.data.settings.ThemeModeStore
import com.calletor.klipsilo.hasLocationPermission
import com.calletor.klipsilo.isLocationEnabled
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
// The members updateClip and combineTextClips hide the extensions of the same name.
import com.calletor.klipsilo.viewmodel.combineTextClips as combineTextClipBodies
import com.calletor.klipsilo.viewmodel.updateClip as updateClipEntry

/**
 * Holds clipboard state and the actions the UI calls into.
 */
class ClipboardViewModel internal constructor(
    application: Application,
    internal val repository: ClipboardRepository,
    internal val undoTimeoutMs: Long = UNDO_TIMEOUT_MS,
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AndroidViewModel(application) {

    /**
     * Builds the repository from the singleton database's clip DAO and keeps the default undo
     * timeout and Dispatchers.IO. The standard AndroidViewModel factory needs this single
     * Application constructor; the internal primary constructor lets the timeout and dispatcher be
     * swapped.
     */
    constructor(application: Application) : this(
        application,
        ClipboardRepository(
            SnipDatabase.getInstance(application).clipboardItemDao(),
            application,
        ),
    )

    /**
     * The system clipboard service, written by copyText and read in saveCurrentClipboard.
     */
    private val clipboardManager = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    init {
        // Runs once when the view model is created; nothing in this class waits for it to finish.
        viewModelScope.launch { repository.migrateLegacyNames() }
    }

    /**
     * MAX_TEXT_FILE_BYTES works out to 2 × 1024 × 1024 = 2,097,152 bytes. UNDO_TIMEOUT_MS is the
     * default for undoTimeoutMs. textExtensions is read only by convertFileToText, where a listed
     * extension skips the binary sniff but still faces the size limit.
     */
    companion object {
        /** Size limit, in bytes, for text files. */
        const val MAX_TEXT_FILE_BYTES = 2L * 1024 * 1024

        /** Time during which a deletion can be undone. */
        const val UNDO_TIMEOUT_MS = 4_000L

        /** Extensions treated as plain text. */
        internal val textExtensions = setOf(
            "txt", "html", "htm", "md", "csv", "xml", "json", "log",
            "yaml", "yml", "cfg", "ini", "css", "js", "ts", "py", "kt",
            "java", "sh", "bash", "sql", "rss", "toml",
        )
    }

    // Last toast message.
    private val _toastMessage = MutableStateFlow<String?>(null)
    /**
     * Holds the latest message until clearToast sets it to null. It is set even when the matching
     * event is queued behind an undo offer.
     */
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    // One-shot toast events for the UI.
    private val _toastEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /**
     * With no replay, an event emitted while nothing collects is not kept. The 16 extra slots let
     * tryEmit succeed without suspending while a collector falls behind.
     */
    val toastEvents = _toastEvents.asSharedFlow()

    // Toasts queued while an undo snackbar is pending; flushed once undo resolves.
    private val queuedToasts = ArrayDeque<String>()

    // Pending undo offer. Null when nothing to undo.
    private val _undoOffer = MutableStateFlow<UndoOffer?>(null)
    /**
     * Non-null while a deletion can still be undone; it is cleared only through setUndoOffer, and
     * that call also flushes the queued toasts.
     */
    val undoOffer: StateFlow<UndoOffer?> = _undoOffer.asStateFlow()

    // Serializes undo handling.
    internal val undoMutex = Mutex()

    // Deleted entries that can still be restored, keyed by id.
    internal val pendingDeletes = ConcurrentHashMap<Long, ClipboardEntry>()

    /**
     * Looks the resource up through the context returned by LocaleHelper.applyLocale on every
     * call, so each string uses the locale that helper applies at that moment; formatArgs fill the
     * resource's placeholders.
     */
    internal fun localizedString(resId: Int, vararg formatArgs: Any?): String =
        LocaleHelper.applyLocale(getApplication<Application>()).getString(resId, *formatArgs)

    // Shows a toast now, or queues it while an undo offer is pending.
    internal fun toast(message: String) {
        // The last-message flow changes in both cases, so a screen reading toastMessage sees the
        // text at once even when the event is held back.
        _toastMessage.value = message
        // While an undo offer is showing, messages wait in arrival order; setUndoOffer(null) emits
        // them later, first in, first out.
        if (_undoOffer.value != null) {
            queuedToasts.addLast(message)
        } else {
            // tryEmit never suspends, so toast can be called from plain, non-suspending code.
            _toastEvents.tryEmit(message)
        }
    }

    fun showSaveFailed() {
        toast(localizedString(R.string.clip_save_failed))
    }

    /**
     * Reads the stored row on ioDispatcher. Other code here treats a null result as "no such
     * clip".
     */
    suspend fun getClip(id: Long) = withContext(ioDispatcher) {
        repository.getClip(id)
    }

    /**
     * Reads the clip's full text on ioDispatcher; convertTextToPdf and convertTextToFile call the
     * repository directly instead and tolerate a null body.
     */
    suspend fun readTextBody(entry: ClipboardEntry) = withContext(ioDispatcher) {
        repository.readTextBody(entry)
    }

    // Clearing the offer releases the toasts queued while it was shown.
    internal fun setUndoOffer(offer: UndoOffer?) {
        // The offer is replaced first, so toasts flushed below are emitted with the offer already
        // null, and any toast raised after this call goes straight out.
        _undoOffer.value = offer
        if (offer == null) {
            // Drains the whole queue in one pass. For example, two toasts queued during one offer,
            // "A" then "B", are emitted as "A", "B".
            while (queuedToasts.isNotEmpty()) {
                _toastEvents.tryEmit(queuedToasts.removeFirst())
            }
        }
    }

    // Returns the entry's file path, reloading the entry if needed; toasts and
    // returns null when no path is available.
    private suspend fun requireFilePath(entry: ClipboardEntry): String? {
        // A passed entry without a path falls back to the stored row for the same id. A blank path
        // counts as missing, and so does a clip that no longer exists.
        val path = entry.filePath ?: repository.getClip(entry.id)?.filePath
        if (path.isNullOrBlank()) {
            // Every caller returns at once on null, so this toast is the only feedback for a
            // missing path. Inside a try, the caller's finally still clears its busy flag.
            toast(localizedString(R.string.clip_save_failed))
            return null
        }
        return path
    }

    // Persisted theme preference, loaded when the view model is created.
    private val _themeMode = MutableStateFlow(
        ThemeModeStore.load(application)
    )
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    /**
     * The flow changes before the value is persisted, so the UI updates even when the save itself
     * is slow.
     */
    fun setThemeMode(mode: ThemeMode) {
        // Assigning the same mode again emits nothing, because StateFlow skips equal values; the
        // save below still runs.
        _themeMode.value = mode
        ThemeModeStore.save(getApplication<Application>(), mode)
    }

    // True while a conversion is running.
    private val _isConverting = MutableStateFlow(false)
    /**
     * One flag guards every conversion, form fill, duplicate and download action. Each checks it
     * before launching and clears it in finally, so while one runs the others return without
     * feedback.
     */
    val isConverting: StateFlow<Boolean> = _isConverting.asStateFlow()

    // True while a locate operation is running.
    private val _isLocating = MutableStateFlow(false)
    /**
     * Guards saveCurrentLocation only; it is set after the permission and provider checks pass.
     */
    val isLocating: StateFlow<Boolean> = _isLocating.asStateFlow()

    // QR scan results. Null when no scan is active.
    private val _qrResults = MutableStateFlow<List<String>?>(null)
    /**
     * null means no scan result is on screen; an empty list means a scan finished and found
     * nothing, if the helper returns an empty list.
     */
    val qrResults: StateFlow<List<String>?> = _qrResults.asStateFlow()
    private val _qrScanning = MutableStateFlow(false)
    val qrScanning: StateFlow<Boolean> = _qrScanning.asStateFlow()
    /**
     * Holds the latest QR scan so that starting another scan cancels it; scanPdfPageQrToEditor
     * does not use this job.
     */
    private var qrScanJob: Job? = null

    // PDF link scan results. Null when no scan is active.
    private val _pdfLinks = MutableStateFlow<List<ScannedItem>?>(null)
    /**
     * Same null-versus-list rule as qrResults, for links found in a PDF.
     */
    val pdfLinks: StateFlow<List<ScannedItem>?> = _pdfLinks.asStateFlow()
    private val _pdfLinksScanning = MutableStateFlow(false)
    val pdfLinksScanning: StateFlow<Boolean> = _pdfLinksScanning.asStateFlow()

    // All clips from the repository.
    val clips: StateFlow<List<ClipboardEntry>> = repository.getAllClips()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── Newly-created-clip navigation ────────────────────────────────────
    // Id of a newly created clip to navigate to.
    private val _navigateToNewClip = MutableStateFlow<Long?>(null)
    /**
     * Set by createEmptyClip, createTextSnip, convertFileToText and convertPdfToHtml. It stays set
     * until the UI calls clearNavigateToNewClip, so the same id never emits twice in a row.
     */
    val navigateToNewClip: StateFlow<Long?> = _navigateToNewClip.asStateFlow()

    // Id of the most recently created clip.
    private val _recentNewClipId = MutableStateFlow<Long?>(null)
    /**
     * Set only by createEmptyClip. persistText clears it once that clip first receives non-blank
     * text.
     */
    val recentNewClipId: StateFlow<Long?> = _recentNewClipId.asStateFlow()

    // ── Back navigation ─────────────────────────────────────────────────
    // Back navigation request.
    private val _navigateBack = MutableStateFlow(false)
    /**
     * Set to true after several actions finish. Because a StateFlow skips equal values, the UI
     * must call clearNavigateBack before a later true can be seen again.
     */
    val navigateBack: StateFlow<Boolean> = _navigateBack.asStateFlow()

    // ── List screen "scroll to top" request ─────────────────────────────
    // Scroll-to-top request counter.
    private val _scrollToTop = MutableStateFlow(0L)
    /**
     * Holds a millisecond timestamp rather than a flag, so each request emits a new value even
     * when an earlier one was never reset.
     */
    val scrollToTop: StateFlow<Long> = _scrollToTop.asStateFlow()

    // ── Share selection state ───────────────────────────────────────────
    // Ids selected for sharing.
    private val _shareSelectedIds = MutableStateFlow<LinkedHashSet<Long>>(linkedSetOf())
    /**
     * A LinkedHashSet keeps the order in which clips were tapped, and combineSelectedToPdf uses
     * that order. Every change assigns a new set instance; a set changed in place would compare
     * equal and the StateFlow would not emit.
     */
    val shareSelectedIds: StateFlow<LinkedHashSet<Long>> = _shareSelectedIds.asStateFlow()

    // Content type of the current share selection, or null when nothing is selected.
    private val _shareSelectionType = MutableStateFlow<ContentType?>(null)
    /**
     * A selection holds a single content type; toggleShareSelection ignores clips of any other
     * type.
     */
    val shareSelectionType: StateFlow<ContentType?> = _shareSelectionType.asStateFlow()

    // ── Fill Form ─────────────────────────────────────────────────────
    // Form fields for the current clip, and whether they are loading.
    private val _formFields = MutableStateFlow<List<FormFieldInfo>?>(null)
    /**
     * null means nothing was loaded; an empty list also covers a clip that has no file path.
     */
    val formFields: StateFlow<List<FormFieldInfo>?> = _formFields.asStateFlow()
    private val _formFieldsLoading = MutableStateFlow(false)
    val formFieldsLoading: StateFlow<Boolean> = _formFieldsLoading.asStateFlow()

    /** True while maintenance file I/O is running; UI shows loading and disables triggers. */
    private val _maintenanceBusy = MutableStateFlow(false)
    /**
     * Guards backupClips and restoreClips against each other and against repeats, and is cleared
     * in their finally blocks.
     */
    val maintenanceBusy: StateFlow<Boolean> = _maintenanceBusy.asStateFlow()

    // ── QR/barcode scan ───────────────────────────────────────────────

    fun clearQr() { _qrResults.value = null; _qrScanning.value = false }

    /**
     * Also drops the scanning flag, so a scan still running can later set its results again.
     * scanPdfLinks is not cancelled here.
     */
    fun clearPdfLinks() { _pdfLinks.value = null; _pdfLinksScanning.value = false }

    /**
     * Scan an image clip for QR codes.
     */
    fun scanImageQr(entry: ClipboardEntry) {
        // Cancelling the older job stops its result from being assigned after the new scan starts;
        // the isActive check below keeps it from clearing the flag.
        qrScanJob?.cancel()
        qrScanJob = viewModelScope.launch {
            // A missing path returns before the scanning flag is set, so the flag is never left
            // on.
            val path = requireFilePath(entry) ?: return@launch
            _qrScanning.value = true
            try {
                // ScanImageQr runs on ioDispatcher. Cancelling qrScanJob interrupts it only at its
                // own suspension points; the assignment below is skipped once withContext sees the
                // cancel.
                val results = withContext(ioDispatcher) { ScanImageQr(this@ClipboardViewModel, path).run() }
                _qrResults.value = results
            } finally {
                // Only the latest scan may clear the flag; a cancelled older scan must not. The
                // scan may finish before launch returns and qrScanJob is set, so it is told apart
                // by being cancelled, not by identity.
                if (isActive) _qrScanning.value = false
            }
        }
    }

    /**
     * Scan a PDF page for QR codes.
     */
    fun scanPdfPageQr(entry: ClipboardEntry, pageIndex: Int) {
        // Shares qrScanJob with scanImageQr, so an image scan and a page scan also cancel each
        // other.
        qrScanJob?.cancel()
        qrScanJob = viewModelScope.launch {
            val filePath = requireFilePath(entry) ?: return@launch
            _qrScanning.value = true
            try {
                // pageIndex is passed on unchanged; any range check belongs to
                // scanPdfPageQrAction.
                val results = withContext(ioDispatcher) { scanPdfPageQrAction(filePath, pageIndex) }
                _qrResults.value = results
            } finally {
                // Same check as in scanImageQr: only the scan that was not cancelled may clear the
                // scanning flag.
                if (isActive) _qrScanning.value = false
            }
        }
    }

    /**
     * Scan a PDF page for QR codes and save the decoded text as a new text clip.
     * Ignored while a conversion is already running.
     */
    fun scanPdfPageQrToEditor(entry: ClipboardEntry, pageIndex: Int) {
        // Guarded by isConverting instead of qrScanning, because this path creates a clip rather
        // than filling qrResults.
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // Resolved inside the try, so the return below still runs finally and clears
                // isConverting.
                val filePath = requireFilePath(entry) ?: return@launch
                val codes = withContext(ioDispatcher) { scanPdfPageQrToEditorResults(filePath, pageIndex) }
                // null and an empty list give the same "no QR found" toast.
                if (codes.isNullOrEmpty()) {
                    toast(localizedString(R.string.no_qr_found))
                } else {
                    // Codes are joined one per line: "A" and "B" become "A\nB". createTextSnip
                    // navigates to the new clip by default.
                    createTextSnip(codes.joinToString("\n"))
                    toast(localizedString(R.string.clip_saved))
                }
            } catch (_: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * Scan a PDF for links.
     */
    fun scanPdfLinks(entry: ClipboardEntry) {
        // Reads only the passed entry's path, with no reload from the store and no toast, and it
        // neither cancels an earlier scan nor catches a failing helper.
        val path = entry.filePath ?: return
        viewModelScope.launch {
            _pdfLinksScanning.value = true
            try {
                val links = withContext(ioDispatcher) { scanPdfLinksAction(path) }
                _pdfLinks.value = links
            } finally {
                _pdfLinksScanning.value = false
            }
        }
    }

    fun copyText(text: String) {
        // The text goes to the system clipboard under the label "snip"; the success toast follows
        // without any check.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("snip", text))
        toast(localizedString(R.string.copied_to_clipboard))
    }

    /** Saves QR-code [text] as a new clip and reports the outcome. */
    fun saveQrAsClip(text: String) {
        viewModelScope.launch {
            try {
                // Saves without navigating. The clip is read back to confirm the insert before the
                // success toast is chosen.
                val id = createTextSnip(text, false)
                val saved = repository.getClip(id)
                if (saved != null) {
                    toast(localizedString(R.string.clip_saved))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            }
        }
    }

    fun clearRecentNewClipId() {
        _recentNewClipId.value = null
    }

    /**
     * Launches and returns at once; callers such as createTextSnip do not wait for the scroll
     * request.
     */
    internal fun triggerScrollToTop() {
        viewModelScope.launch {
            // Asked before the list holds the new clip, the list keeps its old first row in place
            // and the clip lands above it, out of sight: the request waits until the list holds the
            // first clip as stored now.
            val top = repository.getAllClips().first().firstOrNull()?.id
            // Suspends until the eagerly collected clips list contains that id. If the clip is
            // deleted before the list catches up, this waits until the view model is cleared.
            clips.first { list -> top == null || list.any { it.id == top } }
            _scrollToTop.value = System.currentTimeMillis()
        }
    }

    /** Creates a clip with empty text. */
    fun createEmptyClip() {
        viewModelScope.launch {
            // The nanosecond clock doubles as the id and as the navigation target. It is not wall
            // time; timestamp carries that.
            val newId = System.nanoTime()
            val entry = ClipboardEntry(
                id = newId,
                contentType = ContentType.TEXT,
                filePath = null,
                textContent = "",
                previewText = "",
                timestamp = System.currentTimeMillis()
            )
            // Insertion comes before the id is published, so the screen opened from
            // navigateToNewClip can load the row.
            repository.insertEntry(entry)
            // Marks this clip as freshly created until persistText sees its first text.
            _recentNewClipId.value = newId
            _navigateToNewClip.value = newId
            triggerScrollToTop()
        }
    }

    /** Saves text recognized from a scan as a new clip. */
    fun saveScannedText(text: String, navigate: Boolean = true) {
        // createTextSnip inserts the clip and, when navigate is true, opens it.
        viewModelScope.launch {
            createTextSnip(text, navigateToEntry = navigate)
        }
    }

    /** Saves [bitmap] as a new clip and reports the outcome via [onResult]. */
    fun saveImageBitmap(
        bitmap: Bitmap,
        toastRes: Int = R.string.image_saved,
        onResult: (Boolean) -> Unit = {}
    ) {
        viewModelScope.launch {
            // SaveBitmapAsClip does its work on ioDispatcher; the result is Saved, TooLarge or
            // Failed.
            val result = withContext(ioDispatcher) { SaveBitmapAsClip(this@ClipboardViewModel, bitmap).run() }
            if (result == SaveClipResult.Saved) triggerScrollToTop()
            // toastForSave maps the result: Saved shows toastRes (image_saved by default),
            // TooLarge shows file_too_large, and Failed shows clip_save_failed.
            toast(localizedString(toastForSave(result, toastRes)))
            // The callback runs on the coroutine's main context and gets true only for Saved.
            onResult(result == SaveClipResult.Saved)
        }
    }

    fun notifyScannedTextSaved() {
        toast(localizedString(R.string.text_saved))
    }

    /** Converts an image clip into a PDF clip. */
    fun convertImageToPdf(entry: ClipboardEntry) {
        // The isConverting pattern described for the class starts here: a check before launch, a
        // set inside, and a clear in finally.
        if (_isConverting.value) return

        viewModelScope.launch {
            _isConverting.value = true
            try {
                val sourcePath = requireFilePath(entry) ?: return@launch
                val newId = withContext(ioDispatcher) {
                    // The helper returns the new clip's id; zero or less means nothing was saved.
                    ConvertImageToPdf(this@ClipboardViewModel, sourcePath, entry)()
                }
                if (newId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.image_to_pdf))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    // ── Clip actions ──────────────────────────────────────────────────────────

    fun combineToPdf(entries: List<ClipboardEntry>) {
        // Fewer than two clips return without a toast. The content type comes from the first entry
        // alone and is passed to combineIntoPdf as the common type.
        if (entries.size < 2) return
        val commonType = entries.first().contentType
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val pdfId = withContext(ioDispatcher) {
                    combineIntoPdf(commonType, entries)
                }
                if (pdfId > 0) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.combine_to_pdf))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /** Multi-select variant: combine 2+ selected clips into one PDF. */
    fun combineSelectedToPdf() {
        // Keeps the selection's tap order and drops ids no longer in clips: a selection of 5, 9, 3
        // with clip 9 gone becomes clips 5 and 3.
        val ordered = _shareSelectedIds.value
            .mapNotNull { id -> clips.value.firstOrNull { it.id == id } }
        // The two-clip minimum applies after missing clips are dropped, so one surviving clip
        // returns silently.
        if (ordered.size < 2) return
        val selectionType = _shareSelectionType.value
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val pdfId = withContext(ioDispatcher) {
                    combineSelectedIntoPdf(selectionType, ordered)
                }
                if (pdfId > 0) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.combine_to_pdf))
                    // The selection is cleared only on success, so after a failure the user can
                    // retry with the same clips.
                    clearShareSelection()
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    fun convertPdfToImages(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val path = requireFilePath(entry) ?: return@launch
                val count = withContext(ioDispatcher) {
                    // The helper returns how many image clips it created; zero counts as failure.
                    SaveImagesFromPdfCount(this@ClipboardViewModel, path, entry)()
                }
                if (count > 0) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.pdf_to_image))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    fun convertFileToText(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val filePath = requireFilePath(entry) ?: return@launch
                // The extension comes from the stored path, not the clip's display name:
                // "notes.TXT" becomes "txt" after lowercase().
                val file = java.io.File(filePath)
                val ext = file.extension.lowercase()

                // Enforce safety guards: extractable formats bypass binary/size checks
                val extractable = ext in setOf("docx", "xlsx", "rtf")
                // Any extension that is neither listed nor extractable, such as "bin", must be at
                // most 2,097,152 bytes and must pass the binary sniff.
                if (ext !in textExtensions && !extractable) {
                    if (file.length() > MAX_TEXT_FILE_BYTES) {
                        toast(localizedString(R.string.clip_save_failed)); return@launch
                    }
                    // The size test runs first, so a large file is rejected without being read for
                    // the sniff.
                    if (isProbablyBinary(file)) {
                        toast(localizedString(R.string.clip_save_failed)); return@launch
                    }
                }
                // For non-extractable formats, reject files over 2 MB
                if (!extractable && file.length() > MAX_TEXT_FILE_BYTES) {
                    toast(localizedString(R.string.clip_save_failed)); return@launch
                }

                // Read content on the IO dispatcher
                val content = withContext(ioDispatcher) {
                    // Extraction runs on ioDispatcher; a null or blank result ends below with the
                    // failure toast.
                    convertFileToTextContent(ext, filePath, file)
                }

                if (content.isNullOrBlank()) {
                    toast(localizedString(R.string.clip_save_failed)); return@launch
                }

                // Persist as a new TEXT clip
                val newId = System.nanoTime()
                val newEntry = ClipboardEntry(
                    id = newId,
                    contentType = ContentType.TEXT,
                    textContent = content,
                    filePath = null,
                    previewText = if (content.length > 100) content.take(100) + "..." else content,
                    timestamp = System.currentTimeMillis()
                )
                repository.insertEntry(newEntry)
                // The same nanoTime value is the new clip's id. This flow starts at null.
                _navigateToNewClip.value = newId
                triggerScrollToTop()
                toast(localizedString(R.string.file_to_text))
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * fontSizePt and lineSpacing pass through unchanged; null leaves the choice to
     * convertTextToPdfNewId. navigateBack = false lets a caller stay on its screen.
     */
    fun convertTextToPdf(text: String, entry: ClipboardEntry, fontSizePt: Float? = null, lineSpacing: Float? = null, navigateBack: Boolean = true) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // Fall back to the stored body when no text was passed in
                val body = if (text.isBlank()) repository.readTextBody(entry) ?: "" else text
                // Both sources blank gives a failure toast without calling the converter.
                if (body.isBlank()) { toast(localizedString(R.string.clip_save_failed)); return@launch }
                val newId = withContext(ioDispatcher) {
                    convertTextToPdfNewId(entry, body, fontSizePt, lineSpacing)
                }
                // A non-positive id from convertTextToPdfNewId counts as failure.
                if (newId > 0) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.text_to_pdf))
                    // Only the success branch requests back navigation.
                    if (navigateBack) _navigateBack.value = true
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * Resets the back request so the next true emits.
     */
    fun clearNavigateBack() { _navigateBack.value = false }

    /** Persists edited text body and returns the new preview string. */
    internal suspend fun persistText(entry: ClipboardEntry, text: String): String {
        // Works from the stored row when there is one, so fields changed elsewhere are not
        // overwritten by a stale copy.
        val current = repository.getClip(entry.id) ?: entry
        // A locked clip is left untouched and its current preview is returned.
        if (current.isLocked) return current.previewText
        // The preview is set only while it is blank: "Hello" typed into an empty clip becomes the
        // preview, but later edits keep it. Text over 100 characters is cut to 100 plus "...".
        val newPreview = if (current.previewText.isBlank() && text.isNotBlank())
            if (text.length > 100) text.take(100) + "..." else text
        else
            current.previewText
        val updated = current.copy(
            textContent = if (text.isBlank()) null else text,
            previewText = newPreview
        )
        repository.updateClip(updated)
        if (current.previewText.isBlank() && text.isNotBlank()) {
            // The freshly created marker ends once the clip it names first gets text.
            if (_recentNewClipId.value == current.id) _recentNewClipId.value = null
        }
        // The caller receives the preview that was written, or the one left in place.
        return newPreview
    }

    fun clearNavigateToNewClip()
    {
        // Needed after each navigation so that a later clip id, or even the same one, can be
        // published again.
        _navigateToNewClip.value = null
    }

    fun convertTextToFile(text: String, entry: ClipboardEntry)
    {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // Mirrors convertTextToPdf: a blank argument falls back to the stored body, with
                // null treated as "".
                val body = if (text.isNotBlank()) text else repository.readTextBody(entry).orEmpty()
                if (body.isBlank()) {
                    toast(localizedString(R.string.clip_save_failed))
                    return@launch
                }
                val newId = withContext(ioDispatcher) {
                    // The helper returns the new clip's id; zero or less counts as failure.
                    TextToFileNewId(this@ClipboardViewModel, entry, body)()
                }
                if (newId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.text_to_txt))
                    // Unlike convertTextToPdf, this always requests back navigation on success.
                    _navigateBack.value = true
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    fun convertPdfToText(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val filePath = requireFilePath(entry) ?: return@launch
                // Both the text-layer read and the OCR fallback run on ioDispatcher.
                val extracted = withContext(ioDispatcher) {
                    repository.extractPdfText(filePath)
                        // A PDF without a text layer (a scan) is read by OCR instead.
                        ?.takeIf { it.isNotBlank() } ?: OcrPdfToText(this@ClipboardViewModel, filePath)()
                }
                if (extracted.isNullOrBlank()) {
                    toast(localizedString(R.string.clip_save_failed))
                    return@launch
                }
                // The text becomes a new clip and the UI navigates to it.
                createTextSnip(extracted)
                toast(localizedString(R.string.pdf_to_text))
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /** Converts a PDF clip to HTML in the background and saves the result as a new text clip. */
    fun convertPdfToHtml(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val filePath = requireFilePath(entry) ?: return@launch
                // PdfToHtmlText returns the HTML, or null or blank on failure.
                val htmlText = withContext(ioDispatcher) { PdfToHtmlText(this@ClipboardViewModel, filePath)() }

                if (htmlText.isNullOrBlank()) {
                    toast(localizedString(R.string.clip_save_failed))
                    return@launch
                }

                val newId = System.nanoTime()
                val newEntry = ClipboardEntry(
                    id = newId,
                    contentType = ContentType.TEXT,
                    textContent = htmlText,
                    filePath = null,
                    previewText = localizedString(R.string.html_from, entry.previewText.take(60)).take(100),
                    timestamp = System.currentTimeMillis()
                )
                // The insert runs on ioDispatcher through InsertConvertedPdfToHtmlEntry; the
                // navigation and scroll requests follow only after it returns.
                withContext(ioDispatcher) { InsertConvertedPdfToHtmlEntry(this@ClipboardViewModel, newEntry)() }
                _navigateToNewClip.value = newId
                triggerScrollToTop()
                toast(localizedString(R.string.html_created))
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * Converts an HTML text clip to a PDF clip: reads the full text and saves it
     * as a new entry under a new id.
     */
    fun convertHtmlToPdf(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // The full stored body replaces textContent, because the passed entry may carry
                // only a preview. No file path is needed, so requireFilePath is not used.
                val html = repository.readTextBody(entry)
                // Missing from the store, the passed entry is used as the base, with the freshly
                // read body applied.
                val base = repository.getClip(entry.id) ?: entry
                val htmlClip = base.copy(textContent = html)
                val newId = withContext(ioDispatcher) { ConvertHtmlToPdfNewId(this@ClipboardViewModel, htmlClip)() }
                if (newId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.html_to_pdf_done))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * No busy guard and no catch here: a failing loader leaves formFields unchanged, and finally
     * clears the loading flag.
     */
    fun loadFormFields(entry: ClipboardEntry) {
        viewModelScope.launch {
            _formFieldsLoading.value = true
            try {
                // Fall back to the stored clip when the entry itself carries no file path
                val filePath = entry.filePath ?: repository.getClip(entry.id)?.filePath
                // No path yields an empty list rather than null, so the screen sees "no fields"
                // instead of "not loaded".
                if (filePath.isNullOrBlank()) {
                    _formFields.value = emptyList()
                    return@launch
                }
                _formFields.value = withContext(ioDispatcher) { loadPdfFormFields(filePath) }
            } finally {
                _formFieldsLoading.value = false
            }
        }
    }

    /**
     * Returns to the not-loaded state and clears the loading flag, even if a load is still
     * running.
     */
    fun clearFormFields() {
        _formFields.value = null
        _formFieldsLoading.value = false
    }

    fun fillForm(entry: ClipboardEntry, values: Map<String, String>) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val filePath = requireFilePath(entry) ?: return@launch

                val newClipId = withContext(ioDispatcher) {
                    // values maps field names to the text to fill in; the helper returns the new
                    // clip's id, with zero or less meaning failure.
                    fillFormNewId(this@ClipboardViewModel, filePath, entry, values)
                }

                if (newClipId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.form_filled))
                    _navigateBack.value = true
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * pageOrder is passed on unchanged; what it holds and how it is checked belong to
     * SavePdfPagesNewId.
     */
    fun savePdfPages(entry: ClipboardEntry, pageOrder: List<Int>) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val filePath = requireFilePath(entry) ?: return@launch

                val newClipId = withContext(ioDispatcher) {
                    // A null from the helper becomes 0L, so it takes the failure branch.
                    SavePdfPagesNewId(this@ClipboardViewModel, filePath, entry, pageOrder).run() ?: 0L
                }

                if (newClipId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.pages_saved))
                    _navigateBack.value = true
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * Renders preview bitmaps on ioDispatcher with the same font size and spacing parameters
     * convertTextToPdf takes.
     */
    suspend fun renderTextPreview(text: String, fontSizePt: Float, lineSpacing: Float): List<Bitmap> =
        withContext(ioDispatcher) { repository.previewTextAsPdf(text, fontSizePt, lineSpacing) }

    // ── PDF operations ────────────────────────────────────────────

    fun ocrCurrentPdfPage(
        entry     : ClipboardEntry,
        pageIndex : Int
    ) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // Same missing-path handling as the other conversions, with the flag cleared in
                // finally.
                val filePath = requireFilePath(entry) ?: return@launch
                val text = withContext(ioDispatcher) {
                    ocrPdfPageText(filePath, pageIndex)
                }

                if (text.isNullOrBlank()) {
                    toast(localizedString(R.string.clip_save_failed))
                } else {
                    // createTextSnip sets navigateToNewClip, and the next line also sets
                    // navigateBack; the UI receives both requests.
                    createTextSnip(text)
                    _navigateBack.value = true
                    toast(localizedString(R.string.ocr_page))
                }
            } catch (_: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * Creates a text clipboard entry directly from recognized or extracted text.
     */
    suspend fun createTextSnip(
        text            : String,
        navigateToEntry : Boolean = true
    ): Long {
        // Same clock-based id scheme as the other clip creators; the id is also the return value.
        val entryId = System.nanoTime()
        val entry = ClipboardEntry(
            id          = entryId,
            contentType = ContentType.TEXT,
            textContent = text,
            previewText = text.take(100).let { if (text.length > 100) "$it..." else it },
            timestamp   = System.currentTimeMillis()
        )
        // Runs on the caller's context, not ioDispatcher; a failing insert propagates to the
        // caller, and every caller here catches it or lets the coroutine fail.
        repository.insertEntry(entry)
        // The scroll request is launched before the optional navigation and is not awaited.
        triggerScrollToTop()
        if (navigateToEntry) {
            _navigateToNewClip.value = entryId
        }
        return entryId
    }

    // ── Save to downloads ─────────────────────────────────────────

    /**
     * Copies the original file to the public Downloads folder.
     */
    fun saveFileToDownloads(entry: ClipboardEntry) {
        // Shares the conversion flag, so saving to Downloads cannot overlap a conversion.
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val success = withContext(ioDispatcher) {
                    // The helper reports plain success or failure; an exception gives the same
                    // failure toast.
                    saveFileToDownloadsResult(entry)
                }
                toast(
                    if (success) localizedString(R.string.saved_to_downloads)
                    else localizedString(R.string.clip_save_failed)
                )
            } catch (_: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    fun renameClip(entry: ClipboardEntry, newName: String) {
        // The check uses the passed entry's flag; the stored row is not reread here.
        if (entry.isLocked) {
            toast(localizedString(R.string.clip_is_locked))
            return
        }
        viewModelScope.launch {
            val success = withContext(ioDispatcher) {
                renameClipEntry(entry, newName)
            }
            toast(if (success) localizedString(R.string.clip_renamed)
            else localizedString(R.string.clip_save_failed))
            // The scroll is requested whether or not the rename succeeded.
            triggerScrollToTop()
        }
    }

    fun saveCurrentClipboard() {
        try {
            // Runs synchronously on the caller's thread; only the first clip item is read.
            val clip: ClipData? = clipboardManager.primaryClip

            if (clip == null || clip.itemCount == 0) {
                toast(localizedString(R.string.clip_save_failed))
                return
            }

            val item = clip.getItemAt(0)
            var text: String? = null
            var imageUri: Uri? = null
            var pdfUri: Uri? = null
            var fileUri: Uri? = null

            val uri = item.uri
            // A URI, when present, decides the kind and any text in the same item is ignored; text
            // is read only when there is no URI.
            if (uri != null) {
                val mimeType = try {
                    // The resolver's type, with "" when it throws or returns null.
                    getApplication<Application>().contentResolver.getType(uri) ?: ""
                } catch (e: Exception) { "" }

                when {
                    // An image MIME type wins. PDF is accepted by MIME type or by a ".pdf" suffix
                    // on the whole URI string; anything else is kept as a generic file.
                    mimeType.startsWith("image/") -> imageUri = uri
                    mimeType == "application/pdf" || uri.toString().endsWith(".pdf", ignoreCase = true) -> {
                        pdfUri = uri
                    }
                    else -> fileUri = uri // Generic file (APK, Zip, etc.)
                }
            } else {
                // Text content
                text = item.text?.toString() ?: item.htmlText?.toString()
            }

            // Blank text with no URI fails here, before any coroutine starts.
            if (text.isNullOrBlank() && imageUri == null && pdfUri == null && fileUri == null) {
                toast(localizedString(R.string.clip_save_failed))
                return
            }

            viewModelScope.launch {
                val result = withContext(ioDispatcher) {
                    saveNewClipResult(
                        text = text,
                        imageUri = imageUri,
                        pdfUri = pdfUri,
                        fileUri = fileUri,
                    )
                }
                // toastForSave picks the message; only Saved also requests a scroll.
                toast(localizedString(toastForSave(result)))
                if (result == SaveClipResult.Saved) {
                    triggerScrollToTop()
                }
            }
        } catch (e: Exception) {
            toast(localizedString(R.string.clip_save_failed))
        }
    }

    /**
     * Saves content received via Android Share Sheet (ACTION_SEND).
     * Handles image (Uri stream), PDF, plain text (EXTRA_TEXT), and generic files.
     */
    fun saveSharedContent(intent: Intent) {
        // From API 33 (TIRAMISU) the typed getParcelableExtra overload is used; older versions use
        // the deprecated form and a safe cast, so a non-Uri stream becomes null.
        val streamUri: Uri? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        }
        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
        var imageUri: Uri? = null
        var pdfUri: Uri? = null
        var fileUri: Uri? = null

        if (streamUri != null) {
            // The resolver's type comes first, then the intent's own type, then "".
            val mime = try {
                getApplication<Application>().contentResolver.getType(streamUri)
            } catch (e: Exception) {
                null
            } ?: intent.type ?: ""
            // At most one of the three URIs is non-null.
            val (img, pdf, file) = classifyShareStream(streamUri, mime)
            imageUri = img
            pdfUri = pdf
            fileUri = file
        }

        // A stream and text may both be present; SaveSharedContent receives both flags and decides
        // what to save.
        val hasStream = imageUri != null || pdfUri != null || fileUri != null
        val hasText = !sharedText.isNullOrBlank()
        // Neither a stream nor non-blank text gives a failure toast without launching.
        if (!hasStream && !hasText) {
            toast(localizedString(R.string.clip_save_failed))
            return
        }

        viewModelScope.launch {
            // Runs on viewModelScope's context; any switch to ioDispatcher happens inside
            // SaveSharedContent.
            SaveSharedContent(this@ClipboardViewModel, hasStream, hasText, imageUri, pdfUri, fileUri, sharedText).run()
        }
    }

    /**
     * Returns (image, pdf, file) with exactly one slot set.
     */
    private fun classifyShareStream(uri: Uri, mime: String): Triple<Uri?, Uri?, Uri?> {
        // A missing, generic or text/plain MIME type says little; then the file extension decides for images.
        val m = mime.lowercase()
        // Uses the last path segment, or the whole URI string when it has none, lowercased for the
        // suffix checks.
        val path = (uri.lastPathSegment ?: uri.toString()).lowercase()
        val vagueMime = m.isEmpty() || m == "*/*" || m == "text/plain"
        return when {
            // An image MIME type wins even when the path ends in ".pdf".
            m.startsWith("image/") -> Triple(uri, null, null)
            m == "application/pdf" || path.endsWith(".pdf") -> Triple(null, uri, null)
            vagueMime && (
                path.endsWith(".jpg") || path.endsWith(".jpeg") ||
            path.endsWith(".png") || path.endsWith(".gif") ||
            path.endsWith(".webp")
            ) -> Triple(uri, null, null)
            else -> Triple(null, null, uri)
        }
    }

    /**
     * Guards with the listed copy of the clip, not the passed one; an id missing from clips counts
     * as unlocked.
     */
    fun updateClip(entry: ClipboardEntry) {
        // Locked entries cannot be edited
        if (isLockedEntry(entry.id)) {
            toast(localizedString(R.string.clip_is_locked))
            return
        }
        viewModelScope.launch {
            // updateClipEntry is the imported extension under an alias, because this member's name
            // would otherwise hide it.
            updateClipEntry(entry)
        }
    }

    /** Toggles the pin state of the entry. */
    fun togglePin(entry: ClipboardEntry) {
        viewModelScope.launch {
            repository.togglePin(entry)
        }
    }

    /** Toggles the lock state of the entry. */
    fun toggleLock(entry: ClipboardEntry) {
        viewModelScope.launch {
            // The new state is the opposite of the passed entry's flag, so a stale entry can set
            // the state already stored.
            repository.setLocked(entry, !entry.isLocked)
        }
    }

    /** Unlocks all locked clips; returns how many are being unlocked. */
    fun unlockAllClips(): Int {
        // Counts from the current list snapshot, so the number is known before any unlock runs.
        val lockedClips = clips.value.filter { it.isLocked }
        if (lockedClips.isEmpty()) return 0
        viewModelScope.launch {
            // The call with a list argument is a different function from this no-argument member.
            unlockAllClips(lockedClips)
        }
        // Returned synchronously as the number being unlocked, not the number confirmed by the
        // store.
        return lockedClips.size
    }

    /** Backs up all clips to the given URI. */
    fun backupClips(uri: Uri) {
        // Returns silently while a backup or restore is running.
        if (_maintenanceBusy.value) return
        // The snapshot is taken before launch; clips added during the backup are not included.
        val currentClips = clips.value
        if (currentClips.isEmpty()) {
            toast(localizedString(R.string.no_clips_to_backup))
            return
        }
        viewModelScope.launch {
            _maintenanceBusy.value = true
            try {
                val result = withContext(ioDispatcher) {
                    backupClipsResult(uri, currentClips)
                }
                // At least one exported clip counts as success. Missing files are reported by
                // appending a second string to the same toast.
                val msg = if (result.exported > 0) {
                    buildString {
                        // Use locale-aware context so format string matches user's language
                        append(LocaleHelper.applyLocale(getApplication<Application>()).getString(R.string.backup_done, result.exported))
                        if (result.missingFiles > 0) {
                            append(LocaleHelper.applyLocale(getApplication<Application>()).getString(R.string.backup_missing_files, result.missingFiles))
                        }
                    }
                } else {
                    localizedString(R.string.backup_failed)
                }
                toast(msg)
            } catch (_: Exception) {
                toast(localizedString(R.string.backup_failed))
            } finally {
                _maintenanceBusy.value = false
            }
        }
    }

    /**
     * Restore clips from the supplied URIs. Each URI is read on the
     * IO dispatcher and a summary is shown as a toast.
     */
    fun restoreClips(uris: List<Uri>) {
        // An empty list or a running maintenance job returns with no toast.
        if (uris.isEmpty()) return
        if (_maintenanceBusy.value) return
        viewModelScope.launch {
            _maintenanceBusy.value = true
            try {
                var totalImported = 0
                var totalSkipped = 0
                var anyInvalid = false
                // URIs are read one at a time, each on ioDispatcher, and the counts are summed. An
                // exception from any URI ends the loop and shows restore_failed, even when earlier
                // files imported clips.
                for (uri in uris) {
                    val r = withContext(ioDispatcher) { restoreClipsResult(uri) }
                    if (r.invalid) anyInvalid = true
                    totalImported += r.loaded
                    totalSkipped += r.skipped
                }

                // For example, files loading 3 and 0 clips with 1 skipped give restore_done for 3
                // followed by restore_skipped for 1. With nothing imported, any invalid file gives
                // restore_invalid; otherwise restore_failed.
                val message = if (totalImported > 0) {
                    var msg = LocaleHelper.applyLocale(getApplication())
                        .getString(R.string.restore_done, totalImported)
                    if (totalSkipped > 0) {
                        msg += LocaleHelper.applyLocale(getApplication())
                            .getString(R.string.restore_skipped, totalSkipped)
                    }
                    msg
                } else if (anyInvalid) {
                    localizedString(R.string.restore_invalid)
                } else {
                    localizedString(R.string.restore_failed)
                }
                toast(message)
            } catch (e: Exception) {
                toast(localizedString(R.string.restore_failed))
            } finally {
                _maintenanceBusy.value = false
            }
        }
    }

    fun convertFileToPdf(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val path = requireFilePath(entry) ?: return@launch
                // A null id from the helper becomes 0L and takes the failure branch.
                val newId = withContext(ioDispatcher) { convertFileToPdfId(entry, path) ?: 0L }
                if (newId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.pdf_saved))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    fun convertRtfFileToPdf(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val path = requireFilePath(entry) ?: return@launch
                // Same success test as the other conversions: an id above zero.
                val newId = withContext(ioDispatcher) { RtfFileToPdfNewId(this@ClipboardViewModel, entry, path)() }
                if (newId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.pdf_saved))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * Converts a DOCX file to PDF format and saves it as a new clipboard entry
     */
    fun convertDocxFileToPdf(entry: ClipboardEntry) {
        // Prevent multiple concurrent conversions
        if (_isConverting.value) {
            return
        }
        
        viewModelScope.launch {
            _isConverting.value = true
            
            try {
                val filePath = requireFilePath(entry) ?: return@launch
                
                // A null from the DOCX helper becomes 0L, which is treated as failure.
                val result = withContext(ioDispatcher) {
                    // Convert DOCX to PDF using the repository
                    convertDocxFileToPdfId(entry, filePath) ?: 0L
                }
                
                // Check if conversion was successful
                if (result > 0) {

                    // Let user know it was successful
                    triggerScrollToTop()
                    toast(localizedString(R.string.pdf_saved))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
                
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * Converts an XLSX file to PDF format and saves it as a new clipboard entry
     */
    fun convertXlsxFileToPdf(entry: ClipboardEntry) {
        // Prevent multiple concurrent conversions
        if (_isConverting.value) {
            return
        }
        
        viewModelScope.launch {
            _isConverting.value = true
            
            try {
                val filePath = requireFilePath(entry) ?: return@launch
                
                // The XLSX helper returns a plain id; zero or less counts as failure.
                val result = withContext(ioDispatcher) {
                    // Convert XLSX to PDF using the repository
                    convertXlsxFileToPdfNewId(entry, filePath)
                }
                
                // Check if conversion was successful
                if (result > 0) {

                    // Let user know it was successful
                    triggerScrollToTop()
                    toast(localizedString(R.string.pdf_saved))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
                
            } finally {
                _isConverting.value = false
            }
        }
    }
    /**
     * Extracts a single page from a PDF document and saves it as a new PDF
     * @param entry The clipboard entry containing the PDF file
     * @param pageIndex The index of the page to extract
     */
    fun extractPdfPage(entry: ClipboardEntry, pageIndex: Int) {
        // Prevent multiple concurrent extractions
        if (_isConverting.value) {
            return
        }
        
        viewModelScope.launch {
            _isConverting.value = true
            
            try {
                val filePath = requireFilePath(entry) ?: return@launch
                
                // The helper receives the view model, the path, the page index and the source
                // entry, and returns the new PDF clip's id.
                val result = withContext(ioDispatcher) {
                    // Extract the page using the repository
                    extractPdfPageNewId(this@ClipboardViewModel, filePath, pageIndex, entry)
                }
                
                // Check if extraction was successful
                if (result > 0) {
                    // Let user know it was successful
                    triggerScrollToTop()
                    toast(localizedString(R.string.page_saved_as_pdf))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    fun extractPdfPageImages(entry: ClipboardEntry, pageIndex: Int) {
        if (_isConverting.value) {
            return
        }
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val filePath = requireFilePath(entry) ?: return@launch
                val imageCount = withContext(ioDispatcher) {
                    // Returns how many image clips were made from the page; that number also fills
                    // the success message.
                    extractPdfPageImagesCount(
                        this@ClipboardViewModel, filePath, pageIndex, entry
                    )
                }
                if (imageCount > 0) {
                    triggerScrollToTop()
                    // The count is formatted into images_extracted_count: 3 images give that
                    // string with 3.
                    val msg = LocaleHelper.applyLocale(getApplication<Application>())
                        .getString(R.string.images_extracted_count, imageCount)
                    toast(msg)
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * strokes defaults to empty, so callers with only annotations can omit it; both lists go to
     * saveAnnotatedPdfId unchanged.
     */
    fun saveAnnotatedPdf(entry: ClipboardEntry, annotations: List<PdfAnnotation>, strokes: List<PdfStroke> = emptyList()) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val filePath = requireFilePath(entry) ?: return@launch
                val newId = withContext(ioDispatcher) {
                    saveAnnotatedPdfId(
                        filePath, annotations, strokes, entry
                    )
                }
                if (newId > 0) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.pdf_saved))
                    // On success the UI is also asked to leave the annotation screen.
                    _navigateBack.value = true
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * Duplicate a clip entry (all types): copies file data on disk and inserts a new DB entry.
     */
    fun duplicateClip(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val newId = withContext(ioDispatcher) {
                    // The helper gets the view model and the source entry and returns the copy's
                    // id; zero or less counts as failure.
                    duplicateClipNewId(this@ClipboardViewModel, entry)
                }
                if (newId > 0) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.clip_duplicated))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * Combine multiple text clips into a single new text clip.
     */
    fun combineTextClips(entries: List<ClipboardEntry>) {
        // Fewer than two clips return without a toast. There is no busy guard, and only an
        // exception produces a toast here.
        if (entries.size < 2) return
        viewModelScope.launch {
            try {
                // The aliased extension is called, because inside this member the bare name would
                // resolve to the member itself.
                combineTextClipBodies(entries)
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            }
        }
    }

    fun saveCurrentLocation() {
        if (_isLocating.value) return
        viewModelScope.launch {
            val context = getApplication<Application>()
            // Permission and provider checks run before isLocating is set, so these early returns
            // leave the flag untouched.
            if (!hasLocationPermission(context)) {
                toast(localizedString(R.string.location_permission_denied))
                return@launch
            }
            if (!isLocationEnabled(context)) {
                toast(localizedString(R.string.location_disabled))
                return@launch
            }

            _isLocating.value = true
            try {
                // A null fix gives location_unavailable, and the return still runs finally to
                // clear the flag.
                val location = withContext(ioDispatcher) { obtainAppLocation(context) }
                if (location == null) {
                    toast(localizedString(R.string.location_unavailable))
                    return@launch
                }
                // The fix is stored on ioDispatcher, and the scroll request and toast follow.
                withContext(ioDispatcher) { saveLocationFromFix(location) }
                triggerScrollToTop()
                toast(localizedString(R.string.clip_saved))
            } catch (_: Exception) {
                toast(localizedString(R.string.location_unavailable))
            } finally {
                _isLocating.value = false
            }
        }
    }

    fun openLocation(entry: ClipboardEntry) {
        // A clip without both coordinates is ignored with no toast.
        val latitude = entry.latitude ?: return
        val longitude = entry.longitude ?: return
        // Uses the geo URI query form: latitude 48.1 and longitude 11.5 give
        // "geo:0,0?q=48.1,11.5".
        val uri = Uri.parse("geo:0,0?q=$latitude,$longitude")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            getApplication<Application>().startActivity(intent)
        } catch (_: Exception) {
            toast(localizedString(R.string.file_cannot_open))
        }
    }

    fun shareClip(entry: ClipboardEntry) {
        // The repository reports whether sharing could start; false gives the cannot-open toast.
        if (!repository.shareClip(entry)) {
            toast(localizedString(R.string.file_cannot_open))
        }
    }

    fun shareText(text: String) {
        if (!repository.shareText(text)) {
            toast(localizedString(R.string.file_cannot_open))
        }
    }

    fun copyToClipboard(entry: ClipboardEntry) {
        viewModelScope.launch {
            // copyToClipboardOk runs on ioDispatcher, and its result picks between the two toasts.
            val ok = withContext(ioDispatcher) { copyToClipboardOk(entry) }
            toast(localizedString(if (ok) R.string.copied_to_clipboard else R.string.file_cannot_open))
        }
    }

    fun toggleShareSelection(entry: ClipboardEntry) {
        val current = _shareSelectedIds.value
        // Removing the last id also clears the type, so the next tap may start a selection of any
        // type.
        if (current.contains(entry.id)) {
            _shareSelectedIds.value = LinkedHashSet(current).apply { remove(entry.id) }
            if (_shareSelectedIds.value.isEmpty()) {
                _shareSelectionType.value = null
            }
        } else if (current.isEmpty()) {
            // The first tap fixes the selection's content type.
            _shareSelectionType.value = entry.contentType
            _shareSelectedIds.value = linkedSetOf(entry.id)
        } else if (entry.contentType == _shareSelectionType.value) {
            _shareSelectedIds.value = LinkedHashSet(current).apply { add(entry.id) }
        }
    }

    fun clearShareSelection() {
        _shareSelectedIds.value = linkedSetOf()
        _shareSelectionType.value = null
    }

    fun shareSelectedItems() {
        // Entries come in the clips list order, not in tap order, and ids no longer listed are
        // dropped.
        val selectedEntries = clips.value.filter { it.id in _shareSelectedIds.value }
        if (selectedEntries.isEmpty()) return

        // A single clip uses shareClip; two or more use shareMultipleClips. The selection is left
        // as it is either way.
        val ok = if (selectedEntries.size == 1) {
            repository.shareClip(selectedEntries.first())
        } else {
            repository.shareMultipleClips(selectedEntries)
        }

        if (!ok) {
            toast(localizedString(R.string.file_cannot_open))
        }
    }

    fun openUrl(entry: ClipboardEntry) {
        viewModelScope.launch {
            // The stored body must match Patterns.WEB_URL as a whole; a URL inside other words is
            // not opened, and neither is a null body.
            val url = repository.readTextBody(entry) ?: return@launch
            if (!Patterns.WEB_URL.matcher(url).matches()) return@launch
            // httpUri may still reject or normalize what WEB_URL accepted.
            openHttpUri(url)
        }
    }

    fun openPhone(number: String) {
        // Only spaces are removed: "555 123 4567" dials "5551234567"; other separators pass
        // through.
        val uri = Uri.parse("tel:${number.replace(" ", "")}")
        val intent = Intent(Intent.ACTION_DIAL, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            // The dialer is only opened with the number, not called; a failure here is silent.
            getApplication<Application>().startActivity(intent)
        } catch (_: Exception) { }
    }

    fun openUrlText(url: String) {
        // Raw text goes through the same filter as openUrl, without the WEB_URL match.
        openHttpUri(url)
    }

    // Only plain web links are opened; anything httpUri rejects is ignored.
    private fun openHttpUri(raw: String) {
        // A rejected address returns with no toast; the toast below only covers a failed start.
        val uri = httpUri(raw) ?: return
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            getApplication<Application>().startActivity(intent)
        } catch (_: Exception) {
            toast(localizedString(R.string.file_cannot_open))
        }
    }

    // Anything with an explicit scheme other than http/https is dropped. A bare hostname
    // gets https prepended so it still opens somewhere.
    internal fun httpUri(raw: String): Uri? {
        // Whitespace around the text is ignored, and text that is all whitespace gives null.
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null

        // With no colon the token is "", so "example.com" has no explicit scheme.
        val schemeToken = trimmed.substringBefore(':', missingDelimiterValue = "")
        // A scheme needs letters only and something after the colon: "mailto:x" is an explicit
        // scheme, while "a1:b" is not. "localhost:8080" counts as scheme "localhost" and is
        // rejected below.
        val hasExplicitScheme = schemeToken.isNotEmpty()
                && schemeToken.all { it.isLetter() }
                && trimmed.length > schemeToken.length
        if (hasExplicitScheme) {
            val scheme = schemeToken.lowercase()
            if (scheme != "http" && scheme != "https") return null
        }

        val normalized = when {
            trimmed.startsWith("http://", ignoreCase = true) ||
                    trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            // Without a "://" separator the text is treated as a bare address and gets https.
            !trimmed.contains("://") -> "https://$trimmed"
            else -> return null
        }

        val uri = Uri.parse(normalized)
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        if (uri.host.isNullOrBlank()) return null
        return uri
    }

    private fun isLockedEntry(id: Long): Boolean {
        // Looks the id up in the current list; a clip not yet listed counts as unlocked.
        val entry = clips.value.firstOrNull { it.id == id }
        return entry != null && entry.isLocked
    }

    fun deleteClipWithUndo(entry: ClipboardEntry) {
        // A fast check on the passed entry, repeated below against the stored row.
        if (entry.isLocked) {
            toast(localizedString(R.string.clip_is_locked))
            return
        }
        viewModelScope.launch {
            // The stored row is used when it exists, so pendingDeletes keeps the complete entry
            // for undeleteClips.
            val full = repository.getClip(entry.id) ?: entry
            if (full.isLocked) {
                toast(localizedString(R.string.clip_is_locked))
                return@launch
            }
            // Parked before the offer is shown, so undoDelete already finds it when the snackbar
            // appears.
            pendingDeletes[full.id] = full
            setUndoOffer(UndoOffer(localizedString(R.string.clip_deleted)))
            // Taking undoMutex keeps this removal from interleaving with undoDelete's restore.
            undoMutex.withLock { repository.deleteClipLazy(full) }
            // The delay runs outside the mutex, so undo and other deletes can proceed during the
            // wait.
            kotlinx.coroutines.delay(undoTimeoutMs)
            undoMutex.withLock {
                // remove returns null when undoDelete already took the entry; then the file is
                // kept.
                if (pendingDeletes.remove(full.id) != null) {
                    // Not undone and no longer listed: the stored file can be removed.
                    if (clips.value.none { it.id == full.id }) {
                        repository.deleteClipFile(full)
                    }
                }
                // With overlapping deletes the offer stays up until the last one resolves: with a
                // 4,000 ms timeout, deleting A at 0 s and B at 2 s keeps it until 6 s.
                if (pendingDeletes.isEmpty()) setUndoOffer(null)
            }
        }
    }

    fun deleteClipsByType(type: ContentType): Int {
        // Works on the list snapshot; locked clips of the type are skipped without notice.
        val batch = clips.value.filter { it.contentType == type }
        if (batch.isEmpty()) return 0
        val deletable = batch.filterNot { it.isLocked }
        // A toast appears only when every matching clip is locked.
        if (deletable.isEmpty()) {
            toast(localizedString(R.string.clip_is_locked))
            return 0
        }
        // The batch goes to deleteClipsWithUndo along with this view model.
        viewModelScope.launch { deleteClipsWithUndo(deletable, this@ClipboardViewModel) }
        // The count is returned before any deletion runs.
        return deletable.size
    }

    fun deleteAllClipsWithUndo(): Int {
        // A copy of the current list is taken before filtering out locked clips.
        val batch = clips.value.toList()
        if (batch.isEmpty()) return 0
        val deletable = batch.filterNot { it.isLocked }
        if (deletable.isEmpty()) {
            toast(localizedString(R.string.clip_is_locked))
            return 0
        }
        // The call with a list argument is a separate function, not this member calling itself.
        viewModelScope.launch { deleteAllClipsWithUndo(deletable) }
        return deletable.size
    }

    fun deleteClip(entry: ClipboardEntry) {
        if (entry.isLocked) {
            toast(localizedString(R.string.clip_is_locked))
            return
        }
        viewModelScope.launch {
            // Removes the clip at once with no undo offer and no toast.
            repository.deleteClip(entry)
        }
    }

    fun undoDelete(): Boolean {
        // Returns false only when nothing is pending at call time.
        if (pendingDeletes.isEmpty()) return false
        viewModelScope.launch {
            // Snapshot and clear happen under undoMutex, so a waiting timeout later finds its
            // entry gone and keeps the file.
            val restored = undoMutex.withLock {
                val snapshot = pendingDeletes.values.toList()
                pendingDeletes.clear()
                // If every timeout finished first, nothing is restored and no toast follows,
                // although true was already returned.
                if (snapshot.isEmpty()) false else {
                    repository.undeleteClips(snapshot)
                    setUndoOffer(null)
                    true
                }
            }
            if (restored) {
                toast(localizedString(R.string.clip_restored))
            }
        }
        // true means an undo was started, not that a clip was restored.
        return true
    }

    fun deleteAllClips() {
        viewModelScope.launch {
            // No undo and no lock check happen in this method; the result rests on
            // repository.deleteAllClips.
            repository.deleteAllClips()
            toast(localizedString(R.string.all_deleted))
        }
    }

    fun clearToast() {
        // Clears only the last-message flow; events already emitted or queued are not affected.
        _toastMessage.value = null
    }

    internal fun toastForSave(
        result: SaveClipResult,
        successRes: Int = R.string.clip_saved
    ): Int = when (result) {
        SaveClipResult.Saved -> successRes
        SaveClipResult.TooLarge -> R.string.file_too_large
        SaveClipResult.Failed -> R.string.clip_save_failed
    }

}
