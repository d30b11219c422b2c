package ch.bridania.app

import java.time.LocalDateTime

/** Rappel « rendez-vous dans Y » pour un rendez-vous de l'agenda. */
data class ApptAlert(val appt: Appt, val hours: Int, val at: LocalDateTime) {
    /** Jalon unique : sert à ne pas renotifier un même RV au même seuil. */
    val key: String get() = "${appt.id}@$hours"
}
