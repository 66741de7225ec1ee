// Stand-in for Play services' com.google.android.gms.tasks.Task: the outcome of an operation. The
// stand-ins hand it out complete, so a listener hears it at once.
package com.google.android.gms.tasks

class Task<TResult> internal constructor(val result: TResult?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }
}
