package ch.bridania.app

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Both calls get the current person id, which may be null.
 */
internal suspend fun syncAgenda(ctx: Context, personIdState: MutableState<String?>) {
    // Mark the agenda as used, then sync it.
    AgendaRepo.used(personIdState.value); AgendaRepo.sync(ctx, personIdState.value)
}
