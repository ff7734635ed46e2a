/*
 * Sorts seat-area labels by the number left after removing everything except digits and dots.
 */
package com.syromex.buyer.ui.price

internal val seatAreaComparator = Comparator<String> { a, b ->
    val na = a.replace(Regex("[^\\d.]"), "").toFloatOrNull()
    val nb = b.replace(Regex("[^\\d.]"), "").toFloatOrNull()
    when {
        // "B2" sorts before "A10" because 2 is less than 10. Numbered labels come first, and the
        // rest use plain string order.
        na != null && nb != null && na != nb -> na.compareTo(nb)
        na != null && nb == null -> -1
        na == null && nb != null -> 1
        else -> a.compareTo(b)
    }
}
