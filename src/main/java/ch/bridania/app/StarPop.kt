package ch.bridania.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween

/** Stern-Pop: auf 85 % springen, dann in 320 ms auf volle Groesse zurueck. */
internal suspend fun starPop(pop: Animatable<Float, AnimationVector1D>) {
    // snapTo jumps without animating, so every call restarts the pop from 85 %.
    pop.snapTo(0.85f)
    pop.animateTo(1.0f, tween(320, easing = EaseOut))
}
