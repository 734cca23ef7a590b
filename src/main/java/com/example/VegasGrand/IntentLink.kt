/*
 * Holds a link's path, defaulting to empty, and an optional query.
 */
package com.example.VegasGrand

data class IntentLink(val path: String = "", val query: String? = null)
