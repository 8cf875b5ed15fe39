// Stand-in for Task and OnCompleteListener from Play services tasks, which can't be had here.
// Only already-finished tasks exist; listeners are posted to the main looper, as the real one does.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> private constructor(
    // The value; null unless the task succeeded.
    val result: T?,
    val exception: Exception?,
) {
    val isSuccessful: Boolean get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }

    companion object {
        internal fun <T> completed(result: T?, exception: Exception?): Task<T> = Task(result, exception)
    }
}
