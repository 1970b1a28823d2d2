/*
 * Lowercases header names; the first form also appends "=" and the value looked up under the
 * original-case name.
 */
package com.torsazo.ticdevice.network

import java.util.Locale

internal fun formatCosHeader(paramMap: Map<String, String>): (String) -> CharSequence = {
        "${it.lowercase(Locale.ROOT)}=${paramMap[it]}"
}

internal val formatCosHeaderKey: (String) -> CharSequence = {
        it.lowercase(Locale.ROOT)
}
