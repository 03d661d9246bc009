// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode under Robolectric (see
// BarcodeScanning.kt): a found code's raw value.
package com.google.mlkit.vision.barcode.common

class Barcode internal constructor(val rawValue: String?)
