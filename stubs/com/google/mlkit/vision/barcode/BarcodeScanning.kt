// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning under Robolectric, where
// ML Kit's on-device barcode model can't run: its scanner hands the bitmap on to ZXing and finds
// every QR code and barcode in it.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.multi.qrcode.QRCodeMultiReader

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingBarcodeScanner
}

private object ZxingBarcodeScanner : BarcodeScanner {
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)

    override fun process(image: InputImage): Task<List<Barcode>> = try {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        // Several QR codes, then any other formats; a reader that finds nothing throws.
        val values = listOf(
            { QRCodeMultiReader().decodeMultiple(binary, hints) },
            { GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(binary, hints) },
        ).flatMap { read ->
            try { read().toList() } catch (_: NotFoundException) { emptyList() }
        }.map { it.text }.distinct()
        Tasks.forResult(values.map { Barcode(it) })
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {}
}
