// Stand-in for Play services' Task, which no reachable registry serves: the members this app calls.
package com.google.android.gms.tasks

abstract class Task<T> {
    abstract val isSuccessful: Boolean
    abstract val result: T?
    abstract val exception: Exception?
    abstract fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T>
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
