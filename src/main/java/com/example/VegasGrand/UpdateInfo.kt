/*
 * Describes one update: version, download URL, prompt flag and expected MD5.
 */
package com.example.VegasGrand

data class UpdateInfo(val version: String, val url: String, val prompt: Boolean, val md5: String)
