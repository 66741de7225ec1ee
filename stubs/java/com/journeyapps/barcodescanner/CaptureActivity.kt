// Stand-in for ZXing Android Embedded's CaptureActivity: the host plays the camera (inFrontOfCamera).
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
        if (seen != null && (formats == null || seen.first in formats)) setResult(RESULT_OK, Intent().putExtra(SCAN_RESULT, seen.second))
        finish()
    }

    companion object {
        internal const val PROMPT_MESSAGE = "PROMPT_MESSAGE"
        internal const val SCAN_FORMATS = "SCAN_FORMATS"
        internal const val SCAN_RESULT = "SCAN_RESULT"

        @Volatile
        @JvmStatic
        var inFrontOfCamera: Pair<String, String>? = null
    }
}
