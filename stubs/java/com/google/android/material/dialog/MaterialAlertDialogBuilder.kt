// Stand-in for Material's MaterialAlertDialogBuilder: the platform AlertDialog.Builder.
package com.google.android.material.dialog

import android.app.AlertDialog
import android.content.Context

class MaterialAlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
