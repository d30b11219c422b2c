/*
 * Saves a weight at the time held in weightAt and raises weightVersion by one on success.
 */
package ch.bridania.app

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState

suspend fun onSaveWeight(pid: String, kg: Double, ctx: Context, weightAt: MutableLongState, weightVersion: MutableIntState) {
            try {
                WeightRepo.save(pid, kg, weightAt.longValue)
                weightVersion.intValue = weightVersion.intValue + 1
                toast(ctx, t(R.string.weight_saved))
            } catch (e: ApiException) { toast(ctx, e.message ?: t(R.string.err_generic)) }
            catch (e: Exception) { ErrorReport.report("Weight/save", e); toast(ctx, t(R.string.err_generic)) }
}
