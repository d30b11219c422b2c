package ch.bridania.app

import android.content.Context

import androidx.compose.runtime.MutableIntState

/**
 * Incrementing weightVersion only after the delete succeeds tells observers to refresh.
 */
private suspend fun deleteWeightReading(pid: String, w: WeightReading, ctx: Context, weightVersion: MutableIntState) {
    try { WeightRepo.delete(pid, w.id); toast(ctx, t(R.string.deleted)); weightVersion.value++ } catch (e: Exception) { toast(ctx, e.message ?: t(R.string.err_generic)) }
}
