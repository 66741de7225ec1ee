// Stand-in for Play services' com.google.android.gms.tasks.OnCompleteListener.
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
