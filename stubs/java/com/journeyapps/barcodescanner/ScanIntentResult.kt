// Stand-in for ZXing Android Embedded's ScanIntentResult: what CaptureActivity read, null when canceled.
package com.journeyapps.barcodescanner

import android.app.Activity
import android.content.Intent

class ScanIntentResult private constructor(val contents: String?) {
    companion object {
        @JvmStatic
        fun parseActivityResult(resultCode: Int, intent: Intent?) =
            ScanIntentResult(intent?.takeIf { resultCode == Activity.RESULT_OK }?.getStringExtra(CaptureActivity.SCAN_RESULT))
    }
}
