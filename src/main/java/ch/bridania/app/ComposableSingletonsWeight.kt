package ch.bridania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val lambda_2088552594: @Composable RowScope.() -> Unit = {
    Text(t(R.string.cancel))
}

/**
 * Delete label takes the alert color; the cancel label keeps the default.
 */
internal val lambda802545516: @Composable RowScope.() -> Unit = {
    Text(t(R.string.delete), color = C.alert)
}
