/*
 * Orders Int-String pairs by the integer alone, so the string never affects their order.
 */
package com.torsazo.ticdevice.network

import kotlin.Pair

class MultipartUploadPairComparator<T> : Comparator<Pair<Int, String>> {
    override fun compare(o1: Pair<Int, String>, o2: Pair<Int, String>): Int {
        return compareValues(o1.first, o2.first)
    }
}
