/*
 * Lists the main app states, including a wait before reloading.
 */
package com.example.VegasGrand

enum class MainAppStateType {
    MAS_INIT,
    MAS_LOADING,
    MAS_WAIT_BEFORE_RELOAD,
    MAS_LOADED,
}
