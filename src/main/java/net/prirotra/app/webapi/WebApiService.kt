package net.prirotra.app.webapi

import android.content.Context

// SKELETON (issue 4 fills it).
class WebApiService(private val context: Context)
