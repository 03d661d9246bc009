package com.calletor.klipsilo.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.R
import com.calletor.klipsilo.captureLocation
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.hasLocationPermission
import com.calletor.klipsilo.isLocationEnabled
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

// This file shows part of the class ClipboardViewModel. This part holds the actions that
// save the current location, open locations, links and phone numbers, copy and share clips,
// manage the share selection, and build and check web addresses.
// Members used here but declared in other parts of the class:
//   fun localizedString(resId: Int, vararg formatArgs: Any?): String
//   fun toast(s: String)
//   fun triggerScrollToTop()
class ClipboardViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ClipboardRepository(application)
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    private val _isLocating = MutableStateFlow(false)

    private val clips: StateFlow<List<ClipboardEntry>> =
        repository.getAllClips().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _shareSelectedIds = MutableStateFlow<LinkedHashSet<Long>>(linkedSetOf())

    private val _shareSelectionType = MutableStateFlow<ContentType?>(null)


    fun saveCurrentLocation() {
        // Blocks a second capture while one runs. The flag is raised only after both checks pass,
        // and the finally below lowers it on every exit, including the early return for a null
        // location.
        if (_isLocating.value) return
        viewModelScope.launch {
            val context = getApplication<Application>()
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
                val location = withContext(ioDispatcher) { captureLocation(context) }
                if (location == null) {
                    toast(localizedString(R.string.location_unavailable))
                    return@launch
                }
                withContext(ioDispatcher) { repository.saveLocation(location) }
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
        // An entry missing either coordinate opens nothing.
        val latitude = entry.latitude ?: return
        val longitude = entry.longitude ?: return
        // The 0,0 centre with a q query asks a map app to mark the given coordinates.
        val uri = Uri.parse("geo:0,0?q=$latitude,$longitude")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Starting an activity from the application context rather than an Activity needs this
            // flag.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            getApplication<Application>().startActivity(intent)
        } catch (_: Exception) {
            toast(localizedString(R.string.file_cannot_open))
        }
    }

    fun shareClip(entry: ClipboardEntry) {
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
            val ok = withContext(ioDispatcher) { repository.copyToClipboard(entry) }
            toast(localizedString(if (ok) R.string.copied_to_clipboard else R.string.file_cannot_open))
        }
    }

    /**
     * Selection is limited to one content type. The first pick fixes it, picks of another type are
     * ignored, and removing the last id clears it.
     */
    fun toggleShareSelection(entry: ClipboardEntry) {
        val current = _shareSelectedIds.value
        if (current.contains(entry.id)) {
            // A fresh set is assigned because StateFlow skips a value equal to the current one, so
            // mutating the held set in place would not notify collectors.
            _shareSelectedIds.value = LinkedHashSet(current).apply { remove(entry.id) }
            if (_shareSelectedIds.value.isEmpty()) {
                _shareSelectionType.value = null
            }
        } else if (current.isEmpty()) {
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
        // Entries come out in clip-list order, not pick order, and ids no longer in the list are
        // skipped. If none remain, nothing is shared.
        val selectedEntries = clips.value.filter { it.id in _shareSelectedIds.value }
        if (selectedEntries.isEmpty()) return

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
            val url = repository.readTextBody(entry) ?: return@launch
            // The whole body must match WEB_URL, and httpUri then checks the scheme and host
            // again.
            if (!Patterns.WEB_URL.matcher(url).matches()) return@launch
            openHttpUri(url)
        }
    }

    fun openPhone(number: String) {
        // Spaces are removed, so "12 34 56" dials "tel:123456". Failure to start the dialer is
        // silent, unlike the other open actions.
        val uri = Uri.parse("tel:${number.replace(" ", "")}")
        val intent = Intent(Intent.ACTION_DIAL, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            getApplication<Application>().startActivity(intent)
        } catch (_: Exception) { }
    }

    fun openUrlText(url: String) {
        openHttpUri(url)
    }

    // Only plain web links are opened; anything httpUri rejects is ignored.
    private fun openHttpUri(raw: String) {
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
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null

        // Text before the first colon counts as a scheme only if it is all letters. So "mailto:x"
        // is rejected, while "example.com:8080/a" has a dot in its token and falls through to get
        // https.
        val schemeToken = trimmed.substringBefore(':', missingDelimiterValue = "")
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
        // An id missing from the current list counts as unlocked.
        val entry = clips.value.firstOrNull { it.id == id }
        return entry != null && entry.isLocked
    }

}
