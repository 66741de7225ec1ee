// Stand-in for Play services' Task: handed out complete, so a listener hears it at once.
package com.google.android.gms.tasks

class Task<TResult> internal constructor(val result: TResult?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }
}
