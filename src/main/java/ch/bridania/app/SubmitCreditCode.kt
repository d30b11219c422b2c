package ch.bridania.app

import androidx.compose.runtime.MutableState

/** Submit a typed owner-claim code (trimmed); leave it in the field (to retry) if it didn't claim. */
internal suspend fun submitCreditCode(
    onOwnerClaim: suspend (String) -> String?,
    code: MutableState<String>, problem: MutableState<String?>, busy: MutableState<Boolean>) {
    // Only the trimmed code is sent; the field keeps the untrimmed text.
    val entered = code.value.trim()
    problem.value = onOwnerClaim(entered)
    busy.value = false
    if (problem.value == null) code.value = ""
}
