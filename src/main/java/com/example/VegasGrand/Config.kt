/*
 * Holds app-wide constants: the mirror base URLs, query suffix, update manifest path, log tags,
 * endpoint names and timing values in milliseconds.
 */
package com.example.VegasGrand

// The "mirrors" system property (comma-separated URLs) points the app at other mirrors.
val URLS = System.getProperty("mirrors")?.split(",")?.toTypedArray() ?: arrayOf("https://app-mirror2.example/", "https://app-mirror3.example/")

const val URL_SUFFIX = "?utm_source=vegasgrand&utm_medium=app&utm_campaign=main_menu&ref=apk"

const val UPDATE_PATH = "apps/android-manifest.json";

const val UPDATER_TAG = "updater"

const val TOKEN_TAG = "token"

const val CURRENT_VERSION = "v29"

/**
 * 20 * 60 * 1000 = 1,200,000 ms between update checks.
 */
const val UPDATE_CHECK_INTERVAL = 20 * 60 * 1000L
/**
 * TokenThread also uses this to delay its first token fetch by 30 s.
 */
const val UPDATER_INITIAL_WAIT = 30_000L

const val ERROR_WAITING_TIME = 1_000L

const val TOKEN_SEND_INTERVAL = 5_000L

 const val FIREBASE_SAVE_TOKEN_PATH = "save-token"

const val WEBPUSH_ENDPOINT = "webpush"

const val SSE_ENDPOINT_LISTEN = "listen"
const val SSE_ENDPOINT_ECHO = "echo"
const val SSE_ENDPOINT_API_STREAM = "api-stream"
