/*
 * Pairs a main app state with a time2switch timestamp, defaulting to zero.
 */
package com.example.VegasGrand

data class MainAppState(val state: MainAppStateType, val time2switch: Long = 0);
