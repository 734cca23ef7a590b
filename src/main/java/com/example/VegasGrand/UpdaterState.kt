/*
 * Pairs an updater step with its time2switch timestamp.
 */
package com.example.VegasGrand

data class UpdaterState(val state: UpdaterStateType, val time2switch: Long)
