/*
 * Updater steps: waiting, downloading, and waiting for user input.
 */
package com.example.VegasGrand

enum class UpdaterStateType {
    US_WAITING,
    US_DOWNLOADING,
    US_WAITING_USER_INPUT,
}
