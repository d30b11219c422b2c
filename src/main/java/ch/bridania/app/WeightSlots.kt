/*
 * Two composable RowScope lambdas that render button labels from string resources, for passing as
 * button content.
 */
package ch.bridania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val weightCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(t(R.string.cancel))
}

/**
 * Same shape as the cancel label, but the text is colored with C.alert.
 */
internal val weightDeleteButtonText: @Composable RowScope.() -> Unit = {
    Text(t(R.string.delete), color = C.alert)
}
