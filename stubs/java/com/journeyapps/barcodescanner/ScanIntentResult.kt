// Stand-in for ZXing Android Embedded's ScanIntentResult: what CaptureActivity read, or nothing
// (contents null) when the scan was canceled.
package com.journeyapps.barcodescanner

import android.app.Activity
import android.content.Intent

class ScanIntentResult private constructor(val contents: String?, val formatName: String?) {
    companion object {
        @JvmStatic
        fun parseActivityResult(resultCode: Int, intent: Intent?): ScanIntentResult =
            if (resultCode == Activity.RESULT_OK && intent != null) {
                ScanIntentResult(intent.getStringExtra(CaptureActivity.SCAN_RESULT), intent.getStringExtra(CaptureActivity.SCAN_RESULT_FORMAT))
            } else {
                ScanIntentResult(null, null)
            }
    }
}
