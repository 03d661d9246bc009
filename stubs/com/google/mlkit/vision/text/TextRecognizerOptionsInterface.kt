// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizerOptionsInterface under
// Robolectric (see TextRecognition.kt): the type TextRecognition.getClient takes.
package com.google.mlkit.vision.text

interface TextRecognizerOptionsInterface
