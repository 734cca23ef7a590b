/*
 * Pairs a token step with the time from which it may run.
 */
package com.example.VegasGrand

data class TokenState(val state: TokenStateType, val time2switch: Long)
