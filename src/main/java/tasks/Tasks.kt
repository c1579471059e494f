package tasks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

fun interface SuccessListener {
    fun onMessagingReady(modelOrNull: Any?)
}

fun interface FailureListener {
    fun onFailure(e: Exception)
}

fun interface SuccessStep {
    fun sendEvent(event: Any?): Task<*>
}

fun interface TaskContinuation {
    fun runAfterTask(task: Task<*>): Any?
}

/** Completes its [task] once; listeners added later run at once. */
class TaskSource<T> {
    private var done = false
    private var value: T? = null
    private var error: Exception? = null
    private val listeners = ArrayList<OnCompleteListener<T>>()

    @JvmField val task: Task<T> = object : Task<T>() {
        override val isSuccessful get() = synchronized(this@TaskSource) { done && error == null }
        override val result get() = value
        override val exception get() = error

        override fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
            if (synchronized(this@TaskSource) { done || !listeners.add(listener) }) listener.onComplete(this)
            return this
        }
    }

    fun setResult(result: T?) = complete(result, null)

    fun setException(e: Exception) = complete(null, e)

    private fun complete(result: T?, e: Exception?) {
        val waiting = synchronized(this) {
            check(!done) { "Task is already complete" }
            done = true
            value = result
            error = e
            listeners.toList()
        }
        for (listener in waiting) listener.onComplete(task)
    }
}

object TaskResults {
    fun <T> completed(result: T?): Task<T> = TaskSource<T>().apply { setResult(result) }.task
}

fun <T> Task<T>.addOnSuccessListener(listener: SuccessListener): Task<T> =
        addOnCompleteListener { if (it.isSuccessful) listener.onMessagingReady(it.result) }

fun <T> Task<T>.addOnFailureListener(listener: FailureListener): Task<T> =
        addOnCompleteListener { if (!it.isSuccessful) listener.onFailure(it.exception!!) }

fun <T> Task<T>.onSuccessTask(step: SuccessStep): Task<Any?> =
        chain { if (it.isSuccessful) step.sendEvent(it.result) else throw it.exception!! }

fun <T> Task<T>.continueWithTask(continuation: TaskContinuation): Task<Any?> = chain { continuation.runAfterTask(it) }

// Completes like the task that next returns, or fails with what next throws.
@Suppress("UNCHECKED_CAST")
private fun <T> Task<T>.chain(next: (Task<T>) -> Any?): Task<Any?> {
    val source = TaskSource<Any?>()
    addOnCompleteListener { done ->
        try {
            (next(done) as Task<Any?>).addOnCompleteListener {
                if (it.isSuccessful) source.setResult(it.result) else source.setException(it.exception!!)
            }
        } catch (e: Exception) {
            source.setException(e)
        }
    }
    return source.task
}
