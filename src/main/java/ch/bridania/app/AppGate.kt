package ch.bridania.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Gate globale: settato da Api sui codici di errore app_disabled / sub_expired.
object AppGate {
    /**
     * Compose state, so screens reading it recompose when Api sets it to true.
     */
    var disabled by mutableStateOf(false)
    // Abbonamento scaduto (sub_expired).
    var subExpired by mutableStateOf(false)
}
