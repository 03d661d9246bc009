package com.calletor.klipsilo.viewmodel

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.LocaleHelper
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.db.SnipDatabase
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.data.repository.FormFieldInfo
import com.calletor.klipsilo.data.repository.ScannedItem
import com.calletor.klipsilo.data.settings.ThemeMode
import com.calletor.klipsilo.data.settings.ThemeModeStore
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

class ClipboardViewModel internal constructor(
    application: Application,
    private val repository: ClipboardRepository,
    private val undoTimeoutMs: Long = UNDO_TIMEOUT_MS,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AndroidViewModel(application) {

    /**
     * Used by the default factory. The internal constructor lets callers supply the repository,
     * undo timeout and dispatcher.
     */
    constructor(application: Application) : this(
        application,
        ClipboardRepository(
            SnipDatabase.getInstance(application).clipboardItemDao(),
            application,
        ),
    )

    private val clipboardManager = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    init {
        // Runs in the background; nothing here waits for it to finish before clips are read.
        viewModelScope.launch { repository.migrateLegacyNames() }
    }

    /**
     * MAX_TEXT_FILE_BYTES is 2 × 1024 × 1024 = 2,097,152 bytes, and UNDO_TIMEOUT_MS of 4,000 is
     * four seconds.
     */
    companion object {
        /** Size limit, in bytes, for text files. */
        const val MAX_TEXT_FILE_BYTES = 2L * 1024 * 1024

        /** Time during which a deletion can be undone. */
        const val UNDO_TIMEOUT_MS = 4_000L

        /** Extensions treated as plain text. */
        private val textExtensions = setOf(
            "txt", "html", "htm", "md", "csv", "xml", "json", "log",
            "yaml", "yml", "cfg", "ini", "css", "js", "ts", "py", "kt",
            "java", "sh", "bash", "sql", "rss", "toml",
        )
    }

    // Last toast message.
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    // One-shot toast events for the UI.
    private val _toastEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val toastEvents = _toastEvents.asSharedFlow()

    // Toasts queued while an undo snackbar is pending; flushed once undo resolves.
    private val queuedToasts = ArrayDeque<String>()

    // Pending undo offer. Null when nothing to undo.
    private val _undoOffer = MutableStateFlow<UndoOffer?>(null)
    val undoOffer: StateFlow<UndoOffer?> = _undoOffer.asStateFlow()

    // Serializes undo handling.
    private val undoMutex = Mutex()

    // Deleted entries that can still be restored, keyed by id.
    private val pendingDeletes = ConcurrentHashMap<Long, ClipboardEntry>()

    private fun localizedString(resId: Int, vararg formatArgs: Any?): String =
        LocaleHelper.applyLocale(getApplication<Application>()).getString(resId, *formatArgs)

    // Shows a toast now, or queues it while an undo offer is pending.
    private fun toast(message: String) {
        _toastMessage.value = message
        // Toasts raised while an undo snackbar is up are held back in arrival order rather than
        // shown over it; the latest text still lands in toastMessage either way.
        if (_undoOffer.value != null) {
            queuedToasts.addLast(message)
        } else {
            // tryEmit never suspends. With no collector the message is dropped, and once the 16
            // buffered slots are full it fails and the message is lost.
            _toastEvents.tryEmit(message)
        }
    }

    fun showSaveFailed() {
        toast(localizedString(R.string.clip_save_failed))
    }

    /**
     * Moves the repository read onto ioDispatcher so callers on the main thread are not blocked.
     */
    suspend fun getClip(id: Long) = withContext(ioDispatcher) {
        repository.getClip(id)
    }

    suspend fun readTextBody(entry: ClipboardEntry) = withContext(ioDispatcher) {
        repository.readTextBody(entry)
    }

    // Clearing the offer releases the toasts queued while it was shown.
    private fun setUndoOffer(offer: UndoOffer?) {
        _undoOffer.value = offer
        // Only clearing the offer flushes the queue. Replacing one offer with another keeps the
        // held toasts until no offer remains.
        if (offer == null) {
            while (queuedToasts.isNotEmpty()) {
                _toastEvents.tryEmit(queuedToasts.removeFirst())
            }
        }
    }

    // Returns the entry's file path, reloading the entry if needed; toasts and
    // returns null when no path is available.
    private suspend fun requireFilePath(entry: ClipboardEntry): String? {
        // The passed entry may lack a path, so the stored row is read again; a blank path counts
        // as missing, the same as null.
        val path = entry.filePath ?: repository.getClip(entry.id)?.filePath
        if (path.isNullOrBlank()) {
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

    fun setThemeMode(mode: ThemeMode) {
        // The flow is updated before saving, so the UI switches theme even if persisting is slow.
        _themeMode.value = mode
        ThemeModeStore.save(getApplication<Application>(), mode)
    }

    // True while a conversion is running.
    private val _isConverting = MutableStateFlow(false)
    val isConverting: StateFlow<Boolean> = _isConverting.asStateFlow()

    // True while a locate operation is running.
    private val _isLocating = MutableStateFlow(false)
    val isLocating: StateFlow<Boolean> = _isLocating.asStateFlow()

    // QR scan results. Null when no scan is active.
    private val _qrResults = MutableStateFlow<List<String>?>(null)
    val qrResults: StateFlow<List<String>?> = _qrResults.asStateFlow()
    private val _qrScanning = MutableStateFlow(false)
    val qrScanning: StateFlow<Boolean> = _qrScanning.asStateFlow()
    private var qrScanJob: Job? = null

    // PDF link scan results. Null when no scan is active.
    private val _pdfLinks = MutableStateFlow<List<ScannedItem>?>(null)
    val pdfLinks: StateFlow<List<ScannedItem>?> = _pdfLinks.asStateFlow()
    private val _pdfLinksScanning = MutableStateFlow(false)
    val pdfLinksScanning: StateFlow<Boolean> = _pdfLinksScanning.asStateFlow()

    // All clips from the repository.
    val clips: StateFlow<List<ClipboardEntry>> = repository.getAllClips()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── Newly-created-clip navigation ────────────────────────────────────
    // Id of a newly created clip to navigate to.
    private val _navigateToNewClip = MutableStateFlow<Long?>(null)
    val navigateToNewClip: StateFlow<Long?> = _navigateToNewClip.asStateFlow()

    // Id of the most recently created clip.
    private val _recentNewClipId = MutableStateFlow<Long?>(null)
    val recentNewClipId: StateFlow<Long?> = _recentNewClipId.asStateFlow()

    // ── Back navigation ─────────────────────────────────────────────────
    // Back navigation request.
    private val _navigateBack = MutableStateFlow(false)
    val navigateBack: StateFlow<Boolean> = _navigateBack.asStateFlow()

    // ── List screen "scroll to top" request ─────────────────────────────
    // Scroll-to-top request counter.
    private val _scrollToTop = MutableStateFlow(0L)
    /**
     * StateFlow ignores an assignment equal to its current value, so each request needs a new
     * number to be seen again.
     */
    val scrollToTop: StateFlow<Long> = _scrollToTop.asStateFlow()

    // ── Share selection state ───────────────────────────────────────────
    // Ids selected for sharing.
    private val _shareSelectedIds = MutableStateFlow<LinkedHashSet<Long>>(linkedSetOf())
    /**
     * A LinkedHashSet keeps the order ids were selected in. Changing the set in place would not
     * emit; a new set with different contents must be assigned.
     */
    val shareSelectedIds: StateFlow<LinkedHashSet<Long>> = _shareSelectedIds.asStateFlow()

    // Content type of the current share selection, or null when nothing is selected.
    private val _shareSelectionType = MutableStateFlow<ContentType?>(null)
    val shareSelectionType: StateFlow<ContentType?> = _shareSelectionType.asStateFlow()

    // ── Fill Form ─────────────────────────────────────────────────────
    // Form fields for the current clip, and whether they are loading.
    private val _formFields = MutableStateFlow<List<FormFieldInfo>?>(null)
    val formFields: StateFlow<List<FormFieldInfo>?> = _formFields.asStateFlow()
    private val _formFieldsLoading = MutableStateFlow(false)
    val formFieldsLoading: StateFlow<Boolean> = _formFieldsLoading.asStateFlow()

    // True while maintenance work is running.
    private val _maintenanceBusy = MutableStateFlow(false)
    private val maintenanceBusy: StateFlow<Boolean> = _maintenanceBusy.asStateFlow()

    // ── QR/barcode scan ───────────────────────────────────────────────

    fun clearQr() { _qrResults.value = null; _qrScanning.value = false }

    fun clearPdfLinks() { _pdfLinks.value = null; _pdfLinksScanning.value = false }

}
