/*
 * Gathers WebViewClient load-error codes and SslError primary-error codes into one Int array.
 */
package com.example.VegasGrand

import android.net.http.SslError
import android.webkit.WebViewClient

/**
 * Holds raw Int codes from two separate constant sets, so a membership test cannot tell which set
 * a matching value came from.
 */
val ERRORS_UNAVAILABLE_URL =
    arrayOf(
        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
        WebViewClient.ERROR_HOST_LOOKUP,
        WebViewClient.ERROR_CONNECT,
        WebViewClient.ERROR_BAD_URL,
        WebViewClient.ERROR_PROXY_AUTHENTICATION,
        WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME,
        WebViewClient.ERROR_UNSUPPORTED_SCHEME,
        WebViewClient.ERROR_UNSAFE_RESOURCE,
        SslError.SSL_DATE_INVALID,
        SslError.SSL_EXPIRED,
        SslError.SSL_IDMISMATCH,
        SslError.SSL_UNTRUSTED,
        SslError.SSL_NOTYETVALID,
    )
