/*
 * Resumes the awaiting coroutine with the recognition task's exception, so it throws instead of
 * getting text.
 */
package ch.bridania.app

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class LabDocumentsRecognizeFailure(private val cont: Continuation<String>) : OnFailureListener {
    override fun onFailure(err: Exception) {
        cont.resumeWithException(err)
    }
}
