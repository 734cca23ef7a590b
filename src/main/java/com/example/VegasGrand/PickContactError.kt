/*
 * Lists the failure reasons a contact pick can report.
 */
package com.example.VegasGrand

enum class PickContactError {
    EXCEPTION,
    NO_DATA,
    PERMISSION_DENIED
}
