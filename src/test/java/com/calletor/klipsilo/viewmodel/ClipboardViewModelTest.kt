/*
 * Robolectric tests of ClipboardViewModel, run against an in-memory database and the real
 * repository, drive each feature through the view model's public calls and read back its
 * StateFlows: clips, toasts, undo offers and navigation flags. View model I/O runs on a dispatcher
 * that forwards to Dispatchers.IO but can be held behind a latch, so a test can see a busy guard
 * while work is still in flight. waitFor polls while running the main looper, advancing its clock
 * when asked so that undo timeouts fire. expectToast waits for a message, checks it and clears it,
 * so the next check sees a fresh one. Clips are added with rising timestamps, which keeps the list
 * order predictable.
 */
package com.calletor.klipsilo.viewmodel

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calletor.klipsilo.LocaleHelper
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.db.SnipDatabase
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.data.settings.ThemeMode
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClipboardViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One database per test instance, closed after each test.
     */
    private val db = SnipDatabase.createInMemory(app)
    /** While set, the view model's I/O waits for it: work that could finish at once stays running. */
    @Volatile private var ioHeld: CountDownLatch? = null
    /**
     * Each block waits for the latch on an IO thread, never on the main thread. Once the latch is
     * counted down, await returns at once, so the field need not be reset.
     */
    private val io = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) =
            Dispatchers.IO.dispatch(context, Runnable { ioHeld?.await(); block.run() })
    }

    private val vm = newViewModel()
    /**
     * add post-increments this value, so three adds get 1000, 1001 and 1002 and each new clip is
     * newer than the last.
     */
    private var time = 1_000L

    /**
     * An undo window of 200 ms expires within a few 50 ms looper steps.
     */
    private fun newViewModel() =
        ClipboardViewModel(app, ClipboardRepository(db.clipboardItemDao(), app), undoTimeoutMs = 200, ioDispatcher = io)

    @After fun close() = db.close()

    /** Runs the main looper, its clock moved on [stepMs] a round, until [done] holds or 30 s pass. */
    private fun waitFor(stepMs: Long = 0, done: () -> Boolean) {
        // The deadline is in real time. On timeout the loop just ends, and the assertion that
        // follows reports the failure.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            // idleFor runs the tasks that are due and moves Robolectric's main-looper clock on by
            // stepMs. With 0 it only runs what is due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (done()) return
            // The pause gives the IO threads time to finish their work.
            Thread.sleep(5)
        }
    }

    private fun expectToast(text: String) {
        waitFor { vm.toastMessage.value != null }
        assertEquals(text, vm.toastMessage.value)
        // Clearing the toast lets two identical messages in a row, such as two "Clip saved", each
        // be seen.
        vm.clearToast()
    }

    private val clips get() = vm.clips.value

    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!

    /**
     * Waits for the id to appear and returns null on timeout. A null id never matches, so it waits
     * out the full 30 s.
     */
    private fun clip(id: Long?): ClipboardEntry? {
        waitFor { clips.any { it.id == id } }
        return clips.firstOrNull { it.id == id }
    }

    private fun add(type: ContentType, text: String? = null, path: String? = null): ClipboardEntry {
        // Id 0 lets the database assign one. The preview falls back to the file name when there is
        // no text.
        val entry = ClipboardEntry(0, type, text, path, text ?: File(path!!).name, time++)
        // insertEntry returns the new id, and the helper waits until the view model lists it, so
        // the entry returned is the stored one.
        return clip(runBlocking { vm.repository.insertEntry(entry) })!!
    }

    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }.path

    private fun png(name: String, bitmap: Bitmap) =
        File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.path

    /**
     * A green fill means the image is not blank.
     */
    private fun bitmap(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }

    /**
     * nextStartedActivity removes the intent from Robolectric's queue, so each call returns the
     * next one or null.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Share calls are wrapped in a chooser, and this returns the inner intent after checking the
     * wrapper.
     */
    private fun chosen(): Intent = started()!!.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
        .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun savesTheClipboardAndSharedContentAsClips() {
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "Hello clipboard"))
        vm.saveCurrentClipboard()
        expectToast("Clip saved")
        waitFor { clips.size == 1 }
        assertEquals("Hello clipboard", clips.single().textContent)
        // The scroll counter must rise after a save for the list to jump to the new clip.
        waitFor { vm.scrollToTop.value > 0 }
        assertTrue(vm.scrollToTop.value > 0)
        // A URI of no known type is a PDF by its name.
        clipboard.setPrimaryClip(ClipData.newRawUri("x", Uri.fromFile(File(file("plan.pdf", "%PDF-1.4\n%%EOF\n".toByteArray())))))
        vm.saveCurrentClipboard()
        expectToast("Clip saved")
        waitFor { clips.size == 2 }
        assertEquals("plan.pdf", clips.single { it.contentType == ContentType.PDF }.previewText)
        // Text that is only blanks is refused.
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "  "))
        vm.saveCurrentClipboard()
        expectToast("Could not save")

        // A shared file named like an image but sent as */* is an image, and its text a second clip.
        vm.saveSharedContent(
            Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_TEXT, "https://example.com")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(png("photo.png", bitmap(4, 4))))),
        )
        expectToast("Clip saved")
        waitFor { clips.size == 4 }
        // The four clips cover every ContentType except FILE and LOCATION. So the shared text
        // became a URL clip and the stream an IMAGE, alongside the earlier TEXT and PDF.
        assertEquals(ContentType.entries.toSet() - ContentType.FILE - ContentType.LOCATION, clips.map { it.contentType }.toSet())
        // A send intent with no extras is refused.
        vm.saveSharedContent(Intent(Intent.ACTION_SEND))
        expectToast("Could not save")
    }

    @Test
    fun themeModeIsKeptAndToastsFollowTheChosenLanguage() {
        vm.setThemeMode(ThemeMode.DARK)
        // A fresh view model reads the stored theme, which shows the choice was persisted.
        assertEquals(ThemeMode.DARK, newViewModel().themeMode.value)
        LocaleHelper.setLanguage(app, "da")
        vm.saveCurrentClipboard() // nothing on the clipboard
        // The toast is built in the language just chosen.
        expectToast("Kunne ikke gemme")
    }

    @Test
    fun aNewClipIsOpenedEditedPinnedRenamedDuplicatedCopiedAndShared() {
        // A new empty clip sets both the navigation target and the recent-clip id.
        vm.createEmptyClip()
        waitFor { vm.navigateToNewClip.value != null }
        val id = vm.navigateToNewClip.value
        assertEquals(id, vm.recentNewClipId.value)
        vm.updateClip(clip(id)!!.copy(textContent = "Edited body"))
        expectToast("Clip saved")
        vm.togglePin(clip(id)!!)
        val later = add(ContentType.TEXT, "Later")
        // The pinned clip stays first even though Later is newer.
        waitFor { clips.first().isPinned }
        assertEquals(listOf(id, later.id), clips.map { it.id })
        assertEquals("Edited body", clips.first().textContent)

        vm.renameClip(clips.first(), "Note")
        expectToast("Clip renamed")
        waitFor { clips.first().previewText == "Note" }
        // The copy keeps the name but not the pin, so the list reads pinned original, copy, Later.
        vm.duplicateClip(clip(id)!!)
        expectToast("Clip duplicated")
        waitFor { clips.size == 3 }
        assertEquals(listOf("Note", "Note", "Later"), clips.map { it.previewText })
        assertEquals(listOf(true, false, false), clips.map { it.isPinned })

        vm.copyToClipboard(clip(id)!!)
        expectToast("Copied to clipboard")
        assertEquals("Edited body", clipboard.primaryClip!!.getItemAt(0).text)
        vm.shareClip(clip(id)!!)
        assertEquals("Edited body", chosen().getStringExtra(Intent.EXTRA_TEXT))
        vm.saveFileToDownloads(clip(id)!!) // a text clip has no file
        expectToast("Could not save")
        // A file clip does have a file, so this save succeeds.
        vm.saveFileToDownloads(add(ContentType.FILE, path = file("report.txt", "r".toByteArray())))
        expectToast("Saved to Downloads")
    }

    @Test
    fun aLockedClipRefusesEditRenameAndDelete() {
        val open = add(ContentType.TEXT, "Secret")
        // Locks the clip through the copy taken before locking.
        vm.toggleLock(open)
        waitFor { clips.single().isLocked }
        val locked = clips.single()
        // The listed lock refuses an edit made from a copy drawn before it.
        vm.updateClip(open.copy(textContent = "Changed"))
        expectToast("This clip is locked")
        vm.renameClip(locked, "New")
        expectToast("This clip is locked")
        vm.deleteClipWithUndo(locked)
        expectToast("This clip is locked")
        // The stored lock refuses deletion from that copy too.
        vm.deleteClipWithUndo(open)
        expectToast("This clip is locked")
        // deleteClip without undo is refused as well.
        vm.deleteClip(locked)
        expectToast("This clip is locked")
        // Nothing changed, and since nothing was deleted, no undo offer is made.
        assertEquals(listOf(locked), clips)
        assertNull(vm.undoOffer.value)
    }

    @Test
    fun deleteWithUndoRestoresTheSameClipAndAfterTheTimeoutRemovesItsFile() {
        // A file clip lets the test check that its file is removed only once the undo window ends.
        val path = file("keep.bin", byteArrayOf(7))
        val entry = add(ContentType.FILE, path = path)
        vm.deleteClipWithUndo(entry)
        waitFor { clips.isEmpty() }
        assertEquals("Clip deleted", vm.undoOffer.value?.message)
        // Returns true because an offer was pending.
        assertTrue(vm.undoDelete())
        expectToast("Restored")
        // The restored entry equals the original in every field, including id and timestamp.
        assertEquals(entry, clip(entry.id))
        assertNull(vm.undoOffer.value)
        // Running past the 200 ms timeout shows that the restore cancelled the pending file
        // removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(File(path).exists())

        vm.deleteClipWithUndo(entry)
        // In 50 ms steps the 200 ms timeout passes after about four rounds, and only then does the
        // file go.
        waitFor(stepMs = 50) { !File(path).exists() }
        assertFalse(File(path).exists())
        assertTrue(clips.isEmpty())
        assertNull(vm.undoOffer.value)
        // With no offer pending, undoDelete returns false.
        assertFalse(vm.undoDelete())
    }

    @Test
    fun deleteByTypeAndDeleteAllSkipLockedClipsUnderOneUndo() {
        val locked = add(ContentType.TEXT, "Locked")
        val text = add(ContentType.TEXT, "Plain")
        val path = file("f.bin", byteArrayOf(1))
        add(ContentType.FILE, path = path)
        vm.toggleLock(locked)
        waitFor { clips.any { it.isLocked } }

        // Of the two text clips one is locked, so one is deleted.
        assertEquals(1, vm.deleteClipsByType(ContentType.TEXT))
        waitFor { clips.size == 2 }
        assertEquals("Clips deleted: 1", vm.undoOffer.value?.message)
        vm.undoDelete()
        expectToast("Restored")
        assertEquals(text, clip(text.id))

        // After the undo there are three clips, and the locked one is skipped, so two go.
        assertEquals(2, vm.deleteAllClipsWithUndo())
        waitFor { vm.undoOffer.value != null }
        assertEquals("Clips deleted: 2", vm.undoOffer.value?.message)
        // The wait runs until the timeout has both removed the file clip's file and cleared the
        // offer.
        waitFor(stepMs = 50) { !File(path).exists() && vm.undoOffer.value == null }
        assertEquals(listOf(locked.id), clips.map { it.id })
        assertNull(vm.undoOffer.value)
        // Only the locked text clip is left, so nothing is deleted and the lock toast is shown.
        assertEquals(0, vm.deleteClipsByType(ContentType.TEXT))
        expectToast("This clip is locked")

        // Returns the number of clips that were unlocked.
        assertEquals(1, vm.unlockAllClips())
        waitFor { !clips.single().isLocked }
        assertFalse(clips.single().isLocked)
    }

    @Test
    fun selectionKeepsOneTypeAndIsSharedOrCombined() {
        val first = add(ContentType.TEXT, "First")
        val second = add(ContentType.TEXT, "Second")
        val wide = add(ContentType.IMAGE, path = png("wide.png", bitmap(40, 20)))
        val tall = add(ContentType.IMAGE, path = png("tall.png", bitmap(20, 50)))
        vm.toggleShareSelection(first)
        vm.toggleShareSelection(wide)
        vm.toggleShareSelection(second)
        // Once text is selected, the image toggle is ignored, so the selection stays text only.
        assertEquals(listOf(first.id, second.id), vm.shareSelectedIds.value.toList())
        assertEquals(ContentType.TEXT, vm.shareSelectionType.value)
        vm.shareSelectedItems()
        // Shared text follows the list's newest-first order, not the order the clips were picked.
        assertEquals("Second\n\nFirst", chosen().getStringExtra(Intent.EXTRA_TEXT))
        vm.toggleShareSelection(first)
        vm.toggleShareSelection(second)
        // Deselecting both clips clears the selection type.
        assertNull(vm.shareSelectionType.value)

        // Here the order is the list passed in, First then Second, and combining texts does not
        // navigate.
        vm.combineTextClips(listOf(first, second))
        expectToast("Texts combined into a new clip")
        waitFor { clips.size == 5 }
        assertEquals("First\n\nSecond", clips.first().textContent)
        assertNull(vm.navigateToNewClip.value)

        // Pages come in the order the images were picked.
        vm.toggleShareSelection(tall)
        vm.toggleShareSelection(wide)
        vm.combineSelectedToPdf()
        expectToast("Combined into a PDF")
        // Combining clears the selection.
        assertTrue(vm.shareSelectedIds.value.isEmpty())
        waitFor { clips.size == 6 }
        PDDocument.load(File(clips.first().filePath!!)).use { doc ->
            assertEquals(listOf(20, 40), doc.pages.map { it.mediaBox.width.toInt() })
        }
    }

    @Test
    fun aConversionRefusesAnotherWhileItRunsThenReportsAndNavigates() {
        val text = add(ContentType.TEXT, "Hello PDF")
        val csv = add(ContentType.FILE, path = file("t.csv", "a;b\n1;2".toByteArray()))
        // Holding I/O keeps the first conversion running, so the guard can be observed.
        ioHeld = CountDownLatch(1)
        vm.convertTextToPdf("Hello PDF", text)
        assertTrue(vm.isConverting.value)
        // Refused while the first runs: after release there are only three clips (PDF, file, text)
        // and no text clip from the CSV.
        vm.convertFileToText(csv)
        ioHeld!!.countDown()
        expectToast("Text to PDF")
        // Text-to-PDF navigates back by default.
        assertTrue(vm.navigateBack.value)
        assertFalse(vm.isConverting.value)
        waitFor { clips.size == 3 }
        assertEquals(listOf(ContentType.PDF, ContentType.FILE, ContentType.TEXT), clips.map { it.contentType })
        vm.clearNavigateBack()

        vm.convertFileToText(csv)
        expectToast("File to text")
        // File-to-text opens the new clip instead of going back, and its text equals the file's
        // content.
        assertEquals("a;b\n1;2", clip(vm.navigateToNewClip.value)?.textContent)
        assertFalse(vm.navigateBack.value)
        // Bytes that are not text are refused.
        vm.convertFileToText(add(ContentType.FILE, path = file("x.bin", byteArrayOf(0, 1, 2))))
        expectToast("Could not save")
        // A clip with no file to read is refused, and the guard is let go.
        vm.convertImageToPdf(ClipboardEntry(99, ContentType.IMAGE, previewText = "gone", timestamp = 0))
        expectToast("Could not save")
        assertFalse(vm.isConverting.value)
    }

    @Test
    fun scannedCodesTextAndImagesBecomeClips() {
        val m = QRCodeWriter().encode("https://example.com/qr", BarcodeFormat.QR_CODE, 200, 200)
        val qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply {
            // Module m[x, y] set gives a black pixel, clear gives white, on a 200 by 200 image.
            for (y in 0 until 200) for (x in 0 until 200) setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        }
        vm.scanImageQr(add(ContentType.IMAGE, path = png("qr.png", qr)))
        waitFor { vm.qrResults.value != null }
        assertEquals(listOf("https://example.com/qr"), vm.qrResults.value)
        assertFalse(vm.qrScanning.value)

        vm.saveQrAsClip("QR text")
        expectToast("Clip saved")
        // Saving a QR result does not navigate, while saving scanned text does.
        assertNull(vm.navigateToNewClip.value)
        vm.saveScannedText("Scanned words")
        waitFor { vm.navigateToNewClip.value != null }
        assertEquals("Scanned words", clip(vm.navigateToNewClip.value)?.textContent)

        var saved: Boolean? = null
        vm.saveImageBitmap(bitmap(8, 8)) { saved = it }
        expectToast("Image saved")
        assertEquals(true, saved)
        waitFor { clips.size == 4 }
        assertEquals(ContentType.IMAGE, clips.first().contentType)
        // No temporary OCR image files are left in the cache after saving.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("ocr_img_") })
    }

    @Test
    fun onlyWebLinksOpenAndABareHostGetsHttps() {
        // Input is trimmed, a bare host gets https, and a port is kept.
        assertEquals("https://example.com/a", vm.httpUri(" example.com/a ").toString())
        assertEquals("https://example.com:8080/a", vm.httpUri("example.com:8080/a").toString())
        // A scheme given in capitals is accepted and left as written.
        assertEquals("HTTP://x.org", vm.httpUri("HTTP://x.org").toString())
        // Other schemes, an empty string, https with no host and a scheme-relative form are all
        // refused. Passing raw as the message names the failing input.
        for (raw in listOf("", "mailto:a@b.dk", "javascript:alert(1)", "ftp://x.org", "intent://x", "https://", "//x")) {
            assertNull(raw, vm.httpUri(raw))
        }
        // A refused link starts no activity.
        vm.openUrlText("ftp://x.org")
        assertNull(started())
        vm.openUrl(add(ContentType.URL, "https://example.com/x"))
        // Opening happens asynchronously, so the test waits for the intent.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Uri.parse("https://example.com/x"), started()!!.data)
        vm.openPhone("12 34 56")
        // Spaces are stripped from the number in the dial URI.
        assertEquals(Intent.ACTION_DIAL to "tel:123456", started()!!.let { it.action to it.dataString })
        vm.openLocation(ClipboardEntry(1, ContentType.LOCATION, previewText = "", timestamp = 0, latitude = 55.5, longitude = 12.5))
        assertEquals("geo:0,0?q=55.5,12.5", started()!!.dataString)
    }

    @Test
    fun locationIsSavedWithItsAddressOnceAllowedAndSwitchedOn() {
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        vm.saveCurrentLocation()
        // No permission has been granted yet.
        expectToast("Location access was denied")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        manager.setLocationEnabled(false)
        vm.saveCurrentLocation()
        expectToast("Location is turned off")
        manager.setLocationEnabled(true)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        vm.saveCurrentLocation()
        // With location on but both providers off, no fix can be had.
        expectToast("Location not available. Try again.")

        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val address = Address(Locale.US).apply { setAddressLine(0, "Rådhuspladsen 1, København") }
        // The shadow geocoder returns this address for any lookup.
        shadowOf(vm.repository.geocoder).setFromLocation(listOf(address))
        vm.saveCurrentLocation()
        // The locating flag is set at once, before any fix arrives.
        assertTrue(vm.isLocating.value)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.6761; longitude = 12.5683 }
        // The fix is sent until the waiting request has taken it.
        waitFor { manager.simulateLocation(fix); vm.toastMessage.value != null }
        expectToast("Clip saved")
        assertFalse(vm.isLocating.value)
        waitFor { clips.isNotEmpty() }
        val saved = clips.single()
        // The clip's preview is the geocoded address line, and it keeps the coordinates of the
        // fix.
        assertEquals(ContentType.LOCATION to "Rådhuspladsen 1, København", saved.contentType to saved.previewText)
        assertEquals(55.6761 to 12.5683, saved.latitude to saved.longitude)
    }

    @Test
    fun backupAndRestoreReportWhatTheyDidAndRefuseASecondRunWhileBusy() {
        val zip = Uri.fromFile(File(app.cacheDir, "backup.zip"))
        val second = File(app.cacheDir, "second.zip")
        // With no clips, nothing is written.
        vm.backupClips(zip)
        expectToast("There are no clips to back up")
        val note = add(ContentType.TEXT, "note")
        // The path points to a file that was never written, so the backup counts it as missing.
        add(ContentType.FILE, path = File(app.cacheDir, "gone.bin").path)
        ioHeld = CountDownLatch(1)
        vm.backupClips(zip)
        assertTrue(vm.maintenanceBusy.value)
        // Refused while the first backup is busy, which is shown by second.zip never being
        // created.
        vm.backupClips(Uri.fromFile(second))
        ioHeld!!.countDown()
        expectToast("Backup complete. Clips saved: 2. Missing files skipped: 1.")
        assertFalse(vm.maintenanceBusy.value)
        assertFalse(second.exists())

        vm.deleteClip(note)
        waitFor { clips.size == 1 }
        val junk = Uri.fromFile(File(file("junk.zip", "not a zip".toByteArray())))
        vm.restoreClips(listOf(zip, junk))
        // The text clip comes back from the zip, and the toast reports one restored and one
        // skipped.
        expectToast("Clips restored: 1. Skipped: 1.")
        waitFor { clips.any { it.contentType == ContentType.TEXT } }
        assertEquals("note", clips.first { it.contentType == ContentType.TEXT }.textContent)
        // A list holding only the junk file gets the not-a-valid-backup message.
        vm.restoreClips(listOf(junk))
        expectToast("This file is not a valid KlipSilo backup")
    }
}
