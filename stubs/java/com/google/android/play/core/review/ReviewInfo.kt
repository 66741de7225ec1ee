// Stand-in for Play's in-app review ReviewInfo: the ticket of one review flow.
package com.google.android.play.core.review

class ReviewInfo internal constructor(internal val packageName: String)
