/*
 * Resizes a bottom sheet by vertical drags, keeping its height between collapsedPx and expandedPx
 * and snapping to the nearest of three anchors on release.
 */
package com.syromex.buyer.ui.price

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * collapsedPx must not exceed expandedPx, since coerceIn throws on an inverted range.
 */
internal suspend fun PointerInputScope.detectSheetDrag(
    dragging: MutableState<Boolean>,
    collapsedPx: Float,
    peekPx: Float,
    expandedPx: Float,
    sheetHeightPx: MutableFloatState,
) {
    // Upward drags report a negative dragAmount, so subtracting grows the sheet: height 300 with
    // dragAmount -40 becomes 340; a cancel clears dragging without snapping.
    detectVerticalDragGestures(
        onDragStart = { dragging.value = true },
        onDragEnd = {
            dragging.value = false
            // Snap to whichever anchor is closest to the current sheet height
            val targets = listOf(collapsedPx, peekPx, expandedPx)
            sheetHeightPx.floatValue = targets.minBy { abs(it - sheetHeightPx.floatValue) }
        },
        onDragCancel = {
            dragging.value = false
        },
        onVerticalDrag = { _, dragAmount ->
            sheetHeightPx.floatValue = (sheetHeightPx.floatValue - dragAmount).coerceIn(collapsedPx, expandedPx)
        },
    )
}
