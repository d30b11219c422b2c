/*
 * Adapts a Kotlin lambda into a Play services task success listener.
 */
package ch.bridania.app

import com.google.android.gms.tasks.OnSuccessListener

private class FunctionSuccessListener(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = function(result)
}
