/*
 * Shows the bundled raw logo through Coil's AsyncImage as a square of the size the caller chooses.
 */
package com.syromex.buyer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import com.syromex.buyer.R

/** The app's logo (raw resource buyer_logo), square. */
@Composable
fun AppLogo(size: Dp) {
    AsyncImage(model = R.raw.buyer_logo, contentDescription = "logo", modifier = Modifier.size(size))
}
