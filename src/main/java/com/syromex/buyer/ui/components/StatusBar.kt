package com.syromex.buyer.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Pads below the status bar (the app draws edge to edge), plus [extra] dp. */
fun Modifier.belowStatusBar(extra: Int = 8): Modifier = statusBarsPadding().padding(top = extra.dp)
