/*
 * Steps of the token flow: fetch, queue send, sending, sent.
 */
package com.example.VegasGrand

enum class TokenStateType {
    TS_SHOULD_GET,
    TS_SHOULD_SEND,
    TS_SENDING,
    TS_SENT
}
