/*
 * Adapts a Kotlin lambda to the Play services OnSuccessListener, passing each result straight
 * through.
 */
package ch.bridania.app

import com.google.android.gms.tasks.OnSuccessListener

internal class LabsSuccessListener(private val function: (Any?) -> Unit): OnSuccessListener<Any> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
