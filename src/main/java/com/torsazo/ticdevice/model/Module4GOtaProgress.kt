/*
 * Immutable pair of integers, step and value, with value-based equality and copy.
 */
package com.torsazo.ticdevice.model

data class Module4GOtaProgress(val step: Int, val value: Int)
