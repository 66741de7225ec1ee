// Stand-in for ZXing Android Embedded's ScanOptions: the scan intent for CaptureActivity.
package com.journeyapps.barcodescanner

import android.content.Context
import android.content.Intent

class ScanOptions {
    private var prompt: String? = null
    private var formats: Collection<String>? = null

    fun setPrompt(prompt: String) = apply { this.prompt = prompt }

    fun setDesiredBarcodeFormats(formats: Collection<String>) = apply { this.formats = formats }

    fun createScanIntent(context: Context): Intent = Intent(context, CaptureActivity::class.java)
        .setAction(SCAN_ACTION)
        .putExtra(CaptureActivity.PROMPT_MESSAGE, prompt)
        .putExtra(CaptureActivity.SCAN_FORMATS, formats?.joinToString(","))

    companion object {
        const val QR_CODE = "QR_CODE"
        private const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
    }
}
