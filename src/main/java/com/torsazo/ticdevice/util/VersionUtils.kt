package com.torsazo.ticdevice.util

/**
 * Utility to compare dot-separated version strings like "0.2.10".
 * Ignores leading "V"/"v" characters.
 */
object VersionUtils {
    /**
     * Returns true if [newVersion] is strictly greater than [currentVersion].
     * Missing parts are treated as zero; a version with a non-numeric part counts as 0.0.0.
     */
    fun isNewer(newVersion: String, currentVersion: String): Boolean {
        if (newVersion.isBlank()) return false
        if (currentVersion.isBlank()) return false
        val newParts = parseVersion(newVersion)
        val curParts = parseVersion(currentVersion)
        // Shorter versions are padded with zeros, so "1.2" vs "1.2.0" is equal and gives false.
        // Parts compare numerically: "0.2.10" beats "0.2.9".
        val n = maxOf(newParts.size, curParts.size)
        for (i in 0 until n) {
            val nv = newParts.getOrElse(i) { 0 }
            val cv = curParts.getOrElse(i) { 0 }
            if (nv > cv) return true
            if (nv < cv) return false
        }
        return false
    }

    /**
     * A single bad part such as "1.2-beta" or an empty "1..2" makes the whole version 0.0.0.
     */
    private fun parseVersion(version: String): List<Int> =
        try {
            version.trimStart('V', 'v')
                .split(".")
                .map { it.toInt() }
        } catch (e: NumberFormatException) {
            listOf(0, 0, 0)
        }
}
