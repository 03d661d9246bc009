// Stand-in for ML Kit's com.google.mlkit.vision.text.Text under Robolectric (see
// TextRecognition.kt): the recognised text.
package com.google.mlkit.vision.text

class Text internal constructor(val text: String)
