// Stand-in for Material's MaterialAlertDialogBuilder (Google's Maven isn't reachable here): the
// platform AlertDialog.Builder does its work.
package com.google.android.material.dialog

import android.app.AlertDialog
import android.content.Context

class MaterialAlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
