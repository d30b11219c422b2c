package ch.bridania.app

// Maps a scan failure code to how the caller should react: "cancel", "wait" or "generic".
fun scanFailure(code: Int?) = when (code) {
    1, 201 -> "cancel"
    13, 14, 200, 207 -> "wait"
    else -> "generic"
}
