// Stand-in for ZXing Android Embedded's CaptureActivity: the camera screen, which Robolectric
// lacks. The host (the start, the tests) plays the camera: inFrontOfCamera is the barcode it sees
// (format name and contents). It is read when its format is one of the desired ones (any format
// when none are given); with nothing readable in view the user backs out (RESULT_CANCELED).
package com.journeyapps.barcodescanner

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class CaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(PROMPT_MESSAGE)
        val seen = inFrontOfCamera
        val formats = intent.getStringExtra(SCAN_FORMATS)?.split(",")
        if (seen != null && (formats == null || seen.first in formats)) {
            setResult(RESULT_OK, Intent().putExtra(SCAN_RESULT, seen.second).putExtra(SCAN_RESULT_FORMAT, seen.first))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        internal const val PROMPT_MESSAGE = "PROMPT_MESSAGE"
        internal const val SCAN_FORMATS = "SCAN_FORMATS"
        internal const val SCAN_RESULT = "SCAN_RESULT"
        internal const val SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT"

        /** The barcode in front of the camera: format name (e.g. QR_CODE) and contents; null for none. */
        @Volatile
        @JvmStatic
        var inFrontOfCamera: Pair<String, String>? = null
    }
}
