// Stand-in for Play's in-app review library: the ticket of one review flow, for this app.
package com.google.android.play.core.review

class ReviewInfo internal constructor(internal val packageName: String)
