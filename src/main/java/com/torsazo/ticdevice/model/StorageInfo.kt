/*
 * Holds storage sizes treated as KB, with optional per-side figures, and derives a usage ratio and
 * readable size strings.
 */
package com.torsazo.ticdevice.model

data class StorageInfo(
    val totalSize: Long,
    val usedSize: Long,
    val freeSize: Long,
    val isDualStorage: Boolean = false,
    val leftFreeSize: Long = 0,
    val leftTotalSize: Long = 0,
    val rightFreeSize: Long = 0,
    val rightTotalSize: Long = 0
) {
    /**
     * A zero or negative total returns 0 rather than dividing by zero.
     */
    val usageRatio: Float
        get() = if (totalSize > 0) usedSize.toFloat() / totalSize else 0f

    val formattedTotal: String get() = formatSize(totalSize)
    val formattedFree: String get() = formatSize(freeSize)
    val formattedUsed: String get() = formatSize(usedSize)

    /**
     * For example, 2048 gives 2.00MB and 1048576 gives 1.00GB.
     */
    private fun formatSize(sizeKB: Long): String = when {
        sizeKB < 1024 -> "${sizeKB}KB"
        sizeKB < 1024 * 1024 -> "%.2fMB".format(sizeKB / 1024.0)
        else -> "%.2fGB".format(sizeKB / (1024.0 * 1024.0))
    }
}
