/*
 * Scans a camera photo or a stored image for QR codes or text. The image reaches captured either
 * by decoding path on the IO dispatcher or from a CameraX capture handed to
 * CameraScanPhotoCallback; the back camera is bound only while no image is shown. QR scanning
 * (scanBitmapForQr) and OCR (recognizeText) run on the Default dispatcher, and busy and saving
 * disable the buttons and back while they run. The OCR selection is kept as fractions of the
 * image, and dragModeAt, dragged, scaled and cropped convert it to and from pixels.
 */
package com.calletor.klipsilo.ui.screen

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.repository.scanBitmapForQr
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the scanner reads: QR codes, or text (OCR). */
enum class ScanMode { QR, OCR }

/** A touch this close to an edge of the selection resizes it; elsewhere it moves the box. */
private val HANDLE_REACH = 24.dp

/** The smallest selection side, as a fraction of the image's side. */
private const val MIN_SELECTION = 0.05f

/**
 * The scanner. Takes a photo with the camera, or shows the stored image at [path] (the image-clip
 * route, [guidedDocumentScan]); then reads the QR codes in it ([ScanMode.QR]) or the text in a
 * selection box the user moves and resizes ([ScanMode.OCR]). The box starts inset when
 * [tightForDocumentScan], else over the whole image. The optional callbacks add their buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CameraScanScreen(
    mode: ScanMode,
    onBack: () -> Unit,
    onTextResult: (String) -> Unit,
    onImageResult: ((Bitmap, (Boolean) -> Unit) -> Unit)? = null,
    onSelectionResult: ((Bitmap, (Boolean) -> Unit) -> Unit)? = null,
    onTextOnlySave: ((String) -> Unit)? = null,
    onFullImageScan: ((String) -> Unit)? = null,
    tightForDocumentScan: Boolean = true,
    path: String? = null,
    guidedDocumentScan: Boolean = false,
) {
    val context = LocalContext.current
    // Null when the composable is hosted by a context that is not an Activity; the orientation
    // change is then skipped.
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }
    // Held as MutableState objects rather than delegated vars, so they can be handed to
    // CameraScanDisposable and CameraScanPhotoCallback.
    val captured = remember { mutableStateOf<Bitmap?>(null) }
    val capturing = remember { mutableStateOf(false) }
    // A stored image never asks for camera permission, never binds the camera and has no Try again
    // button.
    val stored = path != null || guidedDocumentScan
    // A lambda, so each call checks the permission as it stands at that moment.
    val cameraAllowed = {
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }
    var granted by remember { mutableStateOf(cameraAllowed()) }
    // Set only from the permission dialog's result, so the settings prompt appears only after a
    // denial in this screen.
    var refused by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // Null means no QR scan has run yet; an empty list means a scan found nothing.
    var codes by remember { mutableStateOf<List<String>?>(null) }
    // The recognised text; empty when nothing was found.
    var text by remember { mutableStateOf<String?>(null) }
    // The tight box insets 10% on every side, so a 4000x3000 photo starts with a 3200x2400
    // selection; Try again resets to this value.
    val initialSelection = if (tightForDocumentScan) Rect(0.1f, 0.1f, 0.9f, 0.9f) else Rect(0f, 0f, 1f, 1f)
    var selection by remember { mutableStateOf(initialSelection) }

    // The scanner turns with the device; leaving it locks a phone to portrait again.
    DisposableEffect(Unit) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // The value CameraScanDisposable returns is this effect's dispose handler; it receives the
        // activity and the captured state.
        CameraScanDisposable(activity, captured)
    }
    // While a recogniser or a save still uses the image, the screen stays (leaving recycles it).
    BackHandler(busy || saving) {}

    // granted and refused are set as opposites from the dialog's answer.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        refused = !it
    }
    // Checked again on every return, e.g. from the app settings.
    LifecycleResumeEffect(Unit) {
        // refused is not cleared here, but granted comes before refused in the content's when, so
        // a permission granted in settings shows the preview.
        granted = cameraAllowed()
        onPauseOrDispose {}
    }
    // Keyed on stored, so the dialog is requested once on entry and not again after a denial.
    LaunchedEffect(stored) {
        if (!stored && !granted) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    LaunchedEffect(path) {
        // Images larger than 4000 px on the long side are sampled down; a failed decode leaves
        // captured null, so the content area stays empty.
        if (path != null) captured.value = withContext(Dispatchers.IO) { decodeSampledWithFallback(context, path, 4000) }
    }

    // Remembered so the same preview view and capture use case survive recompositions and each
    // rebinding of the camera.
    val previewView = remember { PreviewView(context) }
    val imageCapture = remember { ImageCapture.Builder().build() }
    // The camera is bound while its preview shows and let go while a photo is reviewed.
    if (!stored && granted && captured.value == null) DisposableEffect(lifecycleOwner) {
        // The provider arrives asynchronously; its listener does the binding on the main executor
        // once it is ready.
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            providerFuture.get().run {
                // Unbinding first clears use cases from an earlier binding before the preview and
                // capture are bound to this lifecycle owner.
                unbindAll()
                bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
            }
        }, mainExecutor)
        // Unbinding also goes through a listener, so it waits for the provider if the effect
        // leaves before the provider is ready.
        onDispose { providerFuture.addListener({ providerFuture.get().unbindAll() }, mainExecutor) }
    }

    // Runs ML Kit's text recogniser off the main thread; found text goes to onText.
    fun readText(bitmap: Bitmap, onText: (String) -> Unit) = scope.launch {
        busy = true
        // A recogniser failure becomes an empty string, which shows the no-text message, the same
        // as an image with no text.
        val found = withContext(Dispatchers.Default) { runCatching { recognizeText(bitmap) }.getOrDefault("") }.trim()
        busy = false
        // Only found text reaches onText; for the full-image scan that is the caller's callback,
        // so text is left unchanged.
        if (found.isEmpty()) text = "" else onText(found)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(when {
                        // QR is checked before stored, so a stored image in QR mode still gets the
                        // QR title.
                        mode == ScanMode.QR -> R.string.tool_qr
                        stored -> R.string.tool_ocr_image
                        else -> R.string.tool_ocr_camera
                    }))
                },
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !busy && !saving) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        val bitmap = captured.value
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Branches are tried in order: an image, then a stored route still decoding, then the
            // live preview, then the denied prompt. When none is true, for example while the
            // permission dialog is open, nothing is shown.
            when {
                bitmap != null -> {
                    Box(Modifier.weight(1f).fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                        // The box takes the bitmap's aspect ratio, so the image fills it without
                        // letterboxing and the canvas over it shares its coordinates; a fraction
                        // of the canvas is the same fraction of the bitmap.
                        Box(Modifier.aspectRatio(bitmap.width / bitmap.height.toFloat())) {
                            Image(
                                bitmap.asImageBitmap(),
                                stringResource(if (stored) R.string.image else R.string.captured),
                                Modifier.fillMaxSize(),
                            )
                            if (mode == ScanMode.OCR) Canvas(
                                Modifier.fillMaxSize().pointerInput(Unit) {
                                    // The edge under the first touch is resized, or the whole box moved.
                                    awaitEachGesture {
                                        val down = awaitFirstDown()
                                        // The mode is chosen once, from the first touch, and kept
                                        // for the whole drag.
                                        val dragMode = dragModeAt(down.position, selection, size, HANDLE_REACH.toPx())
                                        drag(down.id) { change ->
                                            val amount = change.positionChange()
                                            // Consumed so no enclosing gesture handler also acts
                                            // on the movement.
                                            change.consume()
                                            // Pixel movement becomes a fraction of the canvas: 50
                                            // px across a 500 px wide canvas moves the selection
                                            // by 0.1.
                                            selection = selection.dragged(dragMode, amount.x / size.width, amount.y / size.height)
                                        }
                                    }
                                },
                            ) {
                                // The fractional selection is scaled to canvas pixels for drawing;
                                // the four dots mark the edge midpoints that resize.
                                val box = selection.scaled(size.width, size.height)
                                drawRect(Color.Yellow, box.topLeft, box.size, style = Stroke(2.dp.toPx()))
                                for (handle in listOf(box.centerLeft, box.centerRight, box.topCenter, box.bottomCenter)) {
                                    drawCircle(Color.Yellow, 6.dp.toPx(), handle)
                                }
                            }
                        }
                    }
                    // The result panel is capped at 280dp and scrolls, so long recognised text
                    // still leaves room for the image.
                    Column(
                        Modifier.fillMaxWidth().heightIn(max = 280.dp).verticalScroll(rememberScrollState()).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (mode == ScanMode.OCR) {
                            // Sizes are shown in bitmap pixels, not screen pixels.
                            val crop = selection.scaled(bitmap.width.toFloat(), bitmap.height.toFloat())
                            Text("${stringResource(R.string.width_label)}: ${crop.width.toInt()}   " +
                                "${stringResource(R.string.height_label)}: ${crop.height.toInt()}")
                        }
                        if (busy) Text(stringResource(R.string.analyzing))
                        codes?.let { found ->
                            if (found.isEmpty()) Text(stringResource(R.string.no_qr_found))
                            // Each found code gets its own row and its own add button.
                            for (code in found) Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(code, Modifier.weight(1f))
                                TextButton(onClick = { onTextResult(code) }) { Text(stringResource(R.string.add_qr)) }
                            }
                        }
                        text?.let { found ->
                            if (found.isEmpty()) Text(stringResource(R.string.no_text_found)) else {
                                Text(found)
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Button(onClick = { onTextResult(found) }) { Text(stringResource(R.string.add_ocr)) }
                                    onTextOnlySave?.let { save ->
                                        OutlinedButton(onClick = { save(found) }) { Text(stringResource(R.string.add_text)) }
                                    }
                                }
                            }
                        }
                        // All action buttons below share this flag and are disabled while a scan
                        // or a save is in progress.
                        val enabled = !busy && !saving
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (mode == ScanMode.QR) Button(
                                onClick = {
                                    scope.launch {
                                        busy = true
                                        // A scanning failure becomes an empty list and so shows
                                        // the no-QR message.
                                        codes = withContext(Dispatchers.Default) {
                                            runCatching { scanBitmapForQr(bitmap) }.getOrDefault(emptyList())
                                        }
                                        busy = false
                                    }
                                },
                                enabled = enabled,
                            ) { Text(stringResource(R.string.analyze)) } else Button(
                                onClick = { readText(bitmap.cropped(selection)) { text = it } },
                                enabled = enabled,
                            ) { Text(stringResource(R.string.ocr_text)) }
                            // Reads the whole bitmap rather than the selection.
                            onFullImageScan?.let { scan ->
                                OutlinedButton(onClick = { readText(bitmap, scan) }, enabled = enabled) {
                                    Text(stringResource(R.string.analyze))
                                }
                            }
                            // saving stays true until the callback calls its completion lambda;
                            // the Boolean that lambda receives is ignored here.
                            onImageResult?.let { save ->
                                OutlinedButton(onClick = { saving = true; save(bitmap) { saving = false } }, enabled = enabled) {
                                    Text(stringResource(R.string.new_image))
                                }
                            }
                            // Saves only the selected part, cropped in bitmap pixels.
                            onSelectionResult?.let { save ->
                                OutlinedButton(
                                    onClick = { saving = true; save(bitmap.cropped(selection)) { saving = false } },
                                    enabled = enabled,
                                ) { Text(stringResource(R.string.save_selection)) }
                            }
                            // Clearing captured brings the preview back and rebinds the camera;
                            // the results and the selection start over.
                            if (!stored) OutlinedButton(
                                onClick = {
                                    captured.value = null
                                    codes = null
                                    text = null
                                    selection = initialSelection
                                },
                                enabled = enabled,
                            ) { Text(stringResource(R.string.try_again)) }
                        }
                    }
                }
                stored -> Unit
                granted -> Box(Modifier.fillMaxSize()) {
                    AndroidView({ previewView }, Modifier.fillMaxSize())
                    // Each capture writes a new JPEG, named with the current time, in the cache
                    // directory; capturing disables this button and is handed to the callback
                    // along with captured.
                    Button(
                        onClick = {
                            capturing.value = true
                            val file = File(context.cacheDir, "scan_${System.currentTimeMillis()}.jpg")
                            imageCapture.takePicture(
                                ImageCapture.OutputFileOptions.Builder(file).build(),
                                mainExecutor,
                                CameraScanPhotoCallback(context, file, captured, capturing),
                            )
                        },
                        enabled = !capturing.value,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                    ) { Text(stringResource(R.string.scan_content)) }
                }
                refused -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(R.string.camera_permission_needed))
                    // Opens this app's details page in system settings, where the camera
                    // permission can be granted; the resume check then picks up the change.
                    Button(onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                        )
                    }) { Text(stringResource(R.string.open_settings)) }
                }
            }
        }
    }
}

/** The edge of [selection] (fractions of [size]) nearest to [at] within [reach], else moving. */
private fun dragModeAt(at: Offset, selection: Rect, size: IntSize, reach: Float): DragMode {
    val box = selection.scaled(size.width.toFloat(), size.height.toFloat())
    // A touch outside the box grown by reach moves the box, even when it is far from it.
    if (!box.inflate(reach).contains(at)) return DragMode.MOVE
    // Otherwise the closest edge within reach wins: a touch 10 px from the left and 20 px from the
    // top with reach 24 resizes the left edge. Touches deep inside the box move it.
    return listOf(
        DragMode.RESIZE_LEFT to abs(at.x - box.left),
        DragMode.RESIZE_RIGHT to abs(at.x - box.right),
        DragMode.RESIZE_TOP to abs(at.y - box.top),
        DragMode.RESIZE_BOTTOM to abs(at.y - box.bottom),
    ).filter { it.second <= reach }.minByOrNull { it.second }?.first ?: DragMode.MOVE
}

/** This selection after a drag by ([dx], [dy]) (fractions), kept inside the image. */
private fun Rect.dragged(mode: DragMode, dx: Float, dy: Float): Rect = when (mode) {
    // Resizing clamps the moved edge to the image and keeps at least MIN_SELECTION between
    // opposite edges; left 0.1, right 0.3 and dx -0.2 gives left 0.
    DragMode.RESIZE_LEFT -> copy(left = (left + dx).coerceIn(0f, right - MIN_SELECTION))
    DragMode.RESIZE_RIGHT -> copy(right = (right + dx).coerceIn(left + MIN_SELECTION, 1f))
    DragMode.RESIZE_TOP -> copy(top = (top + dy).coerceIn(0f, bottom - MIN_SELECTION))
    DragMode.RESIZE_BOTTOM -> copy(bottom = (bottom + dy).coerceIn(top + MIN_SELECTION, 1f))
    // Moving clamps the shift so the whole box stays inside the image; with right at 0.9, a dx of
    // 0.3 moves it by only 0.1.
    DragMode.MOVE -> translate(dx.coerceIn(-left, 1f - right), dy.coerceIn(-top, 1f - bottom))
}

/**
 * Maps fractions to pixels of the given size; used for both the canvas and the bitmap.
 */
private fun Rect.scaled(width: Float, height: Float) = Rect(left * width, top * height, right * width, bottom * height)

/** The part of this bitmap under [selection] (fractions of its size). */
private fun Bitmap.cropped(selection: Rect): Bitmap {
    val box = selection.scaled(width.toFloat(), height.toFloat())
    // Coordinates are truncated to Int, and each side is kept at least 1 px and within the bitmap
    // from the crop origin. A 1000 px wide bitmap with left 0.1 and right 0.9 gives x 100 and
    // width 800.
    val x = box.left.toInt()
    val y = box.top.toInt()
    return Bitmap.createBitmap(this, x, y, box.width.toInt().coerceIn(1, width - x), box.height.toInt().coerceIn(1, height - y))
}

/** Reads the text in [bitmap] with ML Kit's text recogniser; blocks, so off the main thread. */
private fun recognizeText(bitmap: Bitmap): String {
    // A client is created per call and closed in finally, even when recognition throws.
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    return try {
        // Rotation 0: the bitmap is passed to the recogniser as it stands.
        Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0))).text
    } finally { recognizer.close() }
}

/**
 * Decodes the image at [path] sampled down (powers of two) to fit [maxDim] and turned upright by
 * its EXIF orientation. When memory runs out it tries again at half that size and tells the user;
 * null when that fails too or the file is no image.
 */
internal fun decodeSampledWithFallback(context: Context, path: String, maxDim: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // The bounds-only pass reads the size without allocating pixels.
    BitmapFactory.decodeFile(path, bounds)
    var sampleSize = 1
    // Doubles until the long side fits: 9000x6000 with maxDim 4000 tries 9000, 4500, then 2250,
    // giving sample 4. A file that is not an image leaves the bounds negative, so the sample stays
    // 1 and the decode returns null.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > maxDim) sampleSize *= 2
    // Unreadable EXIF counts as no rotation.
    val rotation = runCatching { ExifInterface(path).rotationDegrees }.getOrDefault(0)
    fun decode(sample: Int): Bitmap? {
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        if (bitmap == null || rotation == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        // Rotated with filtering into a new bitmap; the original is recycled only when a new one
        // was made.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            .also { if (it !== bitmap) bitmap.recycle() }
    }
    // Toasts go through the main thread, since the stored-image route decodes on a worker.
    fun toast(res: Int) = ContextCompat.getMainExecutor(context).execute {
        Toast.makeText(context, context.getString(res), Toast.LENGTH_SHORT).show()
    }
    return try {
        decode(sampleSize)
    } catch (_: OutOfMemoryError) {
        try {
            // The retry halves each side again, and the toast shows only when it yields a bitmap.
            // An OutOfMemoryError thrown by the rotation step is caught here too.
            decode(sampleSize * 2)?.also { toast(R.string.capture_oom_fallback) }
        } catch (_: OutOfMemoryError) {
            toast(R.string.capture_oom_failed)
            null
        }
    }
}
