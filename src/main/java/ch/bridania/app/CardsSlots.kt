/*
 * Holds reusable composable lambdas (one icon, one image and several texts) that screens can pass
 * as slot content. Each is a val on an object, so the same lambda instance is returned on every
 * access. Texts with a RowScope receiver fit content parameters that expect a RowScope lambda.
 */
package ch.bridania.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** Contenidos composables reutilizados por las pantallas del módulo Cartas. */
object CardsSlots {

    /** Icono de la pestaña de cartas, tintado con sys. */
    val tabCardsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_tab_cards),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = C.sys
        )
    }

    /**
     * Drawn with no tint, unlike the tab icon, so the drawable keeps its own colors.
     */
    val pharmacyImage: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.ic_pharmacy),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Colored with C.alert, while the cancel and close texts keep Text's default color.
     */
    val removeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = t(R.string.cards_remove),
            color = C.alert
        )
    }

    /**
     * Has the same content as cancelDialogButtonText.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t(R.string.cancel))
    }

    /**
     * Has no RowScope receiver, so it only fits slots that take a plain composable lambda.
     */
    val cardsWhichText: @Composable () -> Unit = {
        Text(
            text = t(R.string.cards_which),
            color = C.ink
        )
    }

    /**
     * Colored with C.terra.
     */
    val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = t(R.string.cards_save),
            color = C.terra
        )
    }

    val cancelDialogButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t(R.string.cancel))
    }

    /**
     * Resolves the close string with the default color.
     */
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t(R.string.close))
    }
}
