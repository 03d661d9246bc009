/*
 * Exercises ClipboardRepository's storage side on in-memory databases: saving each kind of clip,
 * size limits, lazy delete and undelete, rename and duplicate, zip backup and restore, and
 * geocoded location clips. Inputs are written to the cache dir and passed as file Uris. Results
 * are read back through getAllClips, getClip and readTextBody, and checked against the files on
 * disk under filesDir. A second repository from newRepository starts with an empty database, which
 * the restore test needs.
 */
package com.calletor.klipsilo.data.repository

import android.content.Context
import android.location.Address
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.db.SnipDatabase
import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClipboardRepositoryStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = newRepository()

    /**
     * Each call opens a new in-memory database, so every repository built here starts with no
     * clips.
     */
    private fun newRepository() = ClipboardRepository(SnipDatabase.createInMemory(context).clipboardItemDao(), context)

    /**
     * Writes the bytes to a cache file and returns its file Uri, the way saveNewClip takes
     * content.
     */
    private fun input(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    /**
     * Takes the flow's first emission and sorts by id, so list order follows save order and
     * destructuring picks clips by position.
     */
    private suspend fun clips(r: ClipboardRepository = repo) = r.getAllClips().first().sortedBy { it.id }

    /**
     * Bytes given as image content; the test checks the stored file holds exactly these bytes.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D, 1, 2, 3)
    private val pdf = "%PDF-1.4\n%%EOF\n".toByteArray()

    @Test
    fun savesTextLinkImagePdfAndFileAsClips() = runBlocking {
        // saveNewClip's arguments are, in order, text, image Uri, PDF Uri and file Uri, as the
        // calls below show.
        assertEquals(SaveClipResult.Saved, repo.saveNewClip("Hello\nworld", null, null, null))
        assertEquals(SaveClipResult.Saved, repo.saveNewClip(" https://example.com/a ", null, null, null))
        assertEquals(SaveClipResult.Saved, repo.saveNewClip(null, input("photo.dat", png), null, null))
        assertEquals(SaveClipResult.Saved, repo.saveNewClip(null, null, input("plan.pdf", pdf), null))
        assertEquals(SaveClipResult.Saved, repo.saveNewClip(null, null, null, input("data.bin", byteArrayOf(0, 1, 2))))
        assertEquals(SaveClipResult.Saved, repo.saveNewClip("<p>Hi <b>there</b></p>", null, null, null))

        // List destructuring stops at five components, so the sixth clip, the HTML one, is taken
        // with last().
        val (text, url, image, pdfClip, file) = clips()
        val html = clips().last()
        assertEquals(ContentType.TEXT to "Hello\nworld", text.contentType to repo.readTextBody(text))
        // The surrounding spaces are trimmed and the text is stored as a URL clip.
        assertEquals(ContentType.URL to "https://example.com/a", url.contentType to repo.readTextBody(url))
        assertEquals(ContentType.IMAGE to "photo.dat", image.contentType to image.previewText)
        // The input is named photo.dat, yet the stored file is expected to end in _photo.png in
        // the img directory.
        assertTrue(image.filePath!!.endsWith("_photo.png") && File(image.filePath!!).parentFile!!.name == "img")
        assertArrayEquals(png, File(image.filePath!!).readBytes())
        assertEquals(ContentType.PDF to "plan.pdf", pdfClip.contentType to pdfClip.previewText)
        assertArrayEquals(pdf, File(pdfClip.filePath!!).readBytes())
        assertEquals(ContentType.FILE, file.contentType)
        assertTrue(file.filePath!!.endsWith("_data.bin") && File(file.filePath!!).parentFile!!.name == "file")
        // The HTML body keeps its markup while the preview has the tags removed.
        assertEquals("<p>Hi <b>there</b></p>" to "Hi there", repo.readTextBody(html) to html.previewText)
    }

    @Test
    fun largeTextGoesToAFileAndTextOverTheLimitOrAnUnreadableUriSavesNothing() = runBlocking {
        // A 300 KiB text is expected to go to a file: textContent is null and the preview is the
        // first 100 characters plus "...".
        val large = "x".repeat(300 * 1024)
        assertEquals(SaveClipResult.Saved, repo.saveNewClip(large, null, null, null))
        val clip = clips().single()
        assertNull(clip.textContent)
        assertEquals(large, repo.readTextBody(clip))
        assertEquals("x".repeat(100) + "...", clip.previewText)

        // 2 × 1024 × 1024 + 1 = 2,097,153 characters is one over the limit and gives TooLarge. A
        // Uri to a file that does not exist gives Failed.
        assertEquals(SaveClipResult.TooLarge, repo.saveNewClip("y".repeat(2 * 1024 * 1024 + 1), null, null, null))
        assertEquals(SaveClipResult.Failed, repo.saveNewClip(null, Uri.fromFile(File(context.cacheDir, "gone.png")), null, null))
        assertEquals(1, clips().size)
        // Only the large text's file is in files/file, so neither failed save left a file or a row
        // behind.
        assertEquals(listOf(File(clip.filePath!!)), File(context.filesDir, "file").listFiles()!!.toList())
    }

    @Test
    fun lazyDeleteKeepsTheFileUntilUndeleteOrFileRemoval() = runBlocking {
        repo.saveNewClip(null, null, null, input("a.bin", byteArrayOf(1)))
        repo.saveNewClip("note", null, null, null)
        val (file, text) = clips()
        repo.togglePin(text)
        // togglePin does not change the passed object, so the pinned state is read back from the
        // database.
        val pinned = repo.getClip(text.id)!!
        assertTrue(pinned.isPinned)

        // Lazy delete hides both clips from getAllClips but leaves the file on disk for undelete.
        repo.deleteClipsLazy(listOf(file, pinned))
        assertTrue(clips().isEmpty())
        assertTrue(File(file.filePath!!).exists())
        repo.undeleteClips(listOf(file, pinned))
        // Undelete returns entries equal to the originals, pinned flag included.
        assertEquals(listOf(file, pinned), clips())

        repo.deleteClipLazy(file)
        // Removing the files is a separate step after the lazy delete.
        repo.deleteClipsFiles(listOf(file))
        assertFalse(File(file.filePath!!).exists())
        assertEquals(listOf(pinned), clips())
    }

    @Test
    fun renameAndDuplicateOfAFileClip() = runBlocking {
        repo.saveNewClip(null, null, input("plan.pdf", pdf), null)
        val original = clips().single()
        // The name is trimmed for the preview. The ":" becomes "_" in the file name, and the old
        // file is removed.
        assertTrue(repo.renameClip(original, " Q1: plan "))
        val renamed = repo.getClip(original.id)!!
        assertEquals("Q1: plan", renamed.previewText)
        assertTrue(renamed.filePath!!.endsWith("_Q1_ plan.pdf"))
        assertFalse(File(original.filePath!!).exists())
        // A name that is blank after trimming is rejected and changes nothing.
        assertFalse(repo.renameClip(renamed, "  "))

        // The copy gets a new id and its own absolute file, so deleting it below leaves the
        // renamed clip's bytes in place.
        val copyId = repo.duplicateEntry(renamed)
        val copy = repo.getClip(copyId)!!
        assertNotEquals(renamed.id, copyId)
        assertEquals(ContentType.PDF to "Q1: plan", copy.contentType to copy.previewText)
        assertTrue(File(copy.filePath!!).isAbsolute)
        assertNotEquals(renamed.filePath, copy.filePath)
        repo.deleteClip(copy)
        assertFalse(File(copy.filePath!!).exists())
        assertArrayEquals(pdf, File(renamed.filePath!!).readBytes())
    }

    @Test
    fun backupRestoresIntoAnEmptyDatabaseOnceAndRejectsForeignZips() = runBlocking {
        repo.saveNewClip("note", null, null, null)
        repo.saveNewClip(null, input("p.png", png), null, null)
        repo.saveNewClip(null, null, null, input("gone.bin", byteArrayOf(9)))
        val saved = clips()
        // Deleting one clip's file before the backup checks how a missing file is handled.
        File(saved[2].filePath!!).delete()
        val zip = Uri.fromFile(File(context.cacheDir, "backup.zip"))
        // The clip whose file is gone is still exported and is also counted in missingFiles.
        assertEquals(BackupResult(exported = 3, missingFiles = 1), repo.backupClipsToZip(zip, saved))

        val other = newRepository()
        // Restore into a second, empty database loads all three clips.
        assertEquals(RestoreResult(loaded = 3, skipped = 0, total = 3), other.restoreClipsFromZip(zip))
        val restored = clips(other)
        assertEquals(
            saved.map { listOf(it.contentType, it.textContent, it.previewText, it.timestamp) },
            restored.map { listOf(it.contentType, it.textContent, it.previewText, it.timestamp) },
        )
        // Restored file clips get new paths, so the bytes are compared instead of the paths.
        assertArrayEquals(png, File(restored[1].filePath!!).readBytes())
        // The clip backed up without its file comes back with no filePath.
        assertNull(restored[2].filePath)
        // Restoring the same zip again skips all three, so a restore is not repeated.
        assertEquals(RestoreResult(loaded = 0, skipped = 3, total = 3), other.restoreClipsFromZip(zip))

        fun zipOf(name: String, body: String) = Uri.fromFile(File(context.cacheDir, "$name.zip").apply {
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry(name)); it.write(body.toByteArray()) }
        })
        // A zip without the manifest, or with a manifest naming another app, is reported invalid
        // and adds nothing; the count stays at three.
        assertTrue(other.restoreClipsFromZip(zipOf("notes.txt", "hi")).invalid)
        assertTrue(other.restoreClipsFromZip(zipOf("klipsilo_manifest.json", """{"app":"Other","clips":[]}""")).invalid)
        assertEquals(3, clips(other).size)
    }

    @Test
    fun locationPreviewIsTheAddressElseTheCoordinates() = runBlocking {
        val address = Address(Locale.US).apply { setAddressLine(0, "Rådhuspladsen 1, København") }
        // Robolectric's shadow geocoder returns this address for any lookup.
        shadowOf(repo.geocoder).setFromLocation(listOf(address))
        val withAddress = repo.getClip(repo.saveLocation(55.6761, 12.5683))!!
        assertEquals(ContentType.LOCATION to "Rådhuspladsen 1, København", withAddress.contentType to withAddress.previewText)
        assertEquals(55.6761 to 12.5683, withAddress.latitude to withAddress.longitude)

        shadowOf(repo.geocoder).setFromLocation(emptyList())
        // With no address found, the preview is the coordinates to six decimals: 55.6761 becomes
        // 55.676100.
        assertEquals("55.676100, 12.568300", repo.getClip(repo.saveLocation(55.6761, 12.5683))!!.previewText)
    }
}
