// Stands in for the Task that Play services / ML Kit hand back: a real Task whose listeners run on the thread that completes it.
package ch.bridania.stubs

import android.app.Activity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Listeners added before completion run on the completing thread, later ones at once: the real
 *  Task posts them to the main looper, which Robolectric keeps paused. */
class DirectTask<T> private constructor() : Task<T>() {
    private var done = false
    private var value: T? = null
    private var error: Exception? = null
    private val waiting = ArrayList<() -> Unit>()

    private fun finish(block: () -> T) {
        try { value = block() } catch (e: Exception) { error = e }
        val run = synchronized(this) { done = true; waiting.toList().also { waiting.clear() } }
        run.forEach { it() }
    }

    private fun on(f: () -> Unit): Task<T> {
        if (synchronized(this) { !done && waiting.add(f) }) return this
        f(); return this
    }

    @Suppress("UNCHECKED_CAST")
    private fun ok(l: OnSuccessListener<in T>) { if (error == null) l.onSuccess(value as T) }

    override fun addOnSuccessListener(l: OnSuccessListener<in T>) = on { ok(l) }
    override fun addOnSuccessListener(a: Activity, l: OnSuccessListener<in T>) = on { ok(l) }
    override fun addOnSuccessListener(x: Executor, l: OnSuccessListener<in T>) = on { if (error == null) x.execute { ok(l) } }
    override fun addOnFailureListener(l: OnFailureListener) = on { error?.let(l::onFailure) }
    override fun addOnFailureListener(a: Activity, l: OnFailureListener) = on { error?.let(l::onFailure) }
    override fun addOnFailureListener(x: Executor, l: OnFailureListener) = on { error?.let { e -> x.execute { l.onFailure(e) } } }
    override fun getException() = error
    override fun isCanceled() = false
    override fun isComplete() = synchronized(this) { done }
    override fun isSuccessful() = isComplete && error == null

    @Suppress("UNCHECKED_CAST")
    override fun getResult(): T {
        check(isComplete) { "Task is not yet complete" }
        error?.let { throw RuntimeExecutionException(it) }
        return value as T
    }

    override fun <X : Throwable> getResult(type: Class<X>): T {
        error?.let { if (type.isInstance(it)) throw type.cast(it)!! }
        return result
    }

    companion object {
        private val pool = Executors.newCachedThreadPool { Thread(it, "stub-task").apply { isDaemon = true } }

        /** Completed before it is returned, so listeners run on the caller's thread. */
        fun <T> now(block: () -> T) = DirectTask<T>().apply { finish(block) }

        /** Completed on a worker thread (for slow work such as OCR). */
        fun <T> later(block: () -> T) = DirectTask<T>().apply { pool.execute { finish(block) } }
    }
}
