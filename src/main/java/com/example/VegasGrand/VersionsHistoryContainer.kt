/*
 * Keeps skipped version strings as a JSON map of version to true in versions.dict.json under the
 * external directory. It loads the map once at construction and rewrites the whole file on each
 * mark.
 */
package com.example.VegasGrand

import com.beust.klaxon.Klaxon
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class VersionsHistoryContainer(externalDir: String)
{
    private val dictFileName: String
    private val versionsDictionary : AtomicReference<Map<String, Boolean>>

    init {
        this.dictFileName = externalDir + "/versions.dict.json"
        // A missing, unreadable or unparsable file, or a null parse result, starts from an empty
        // map.
        this.versionsDictionary = try {
            val jsonString = File(dictFileName).readText()
            logMsg("got json from filesystem: $jsonString")
            AtomicReference(Klaxon().parse<Map<String, Boolean>>(jsonString) ?: mapOf())
        } catch (exc: Exception) {
            logMsg("got exception processing prev. dict: $exc")
            AtomicReference(mapOf())
        }
        logMsg("got fresh versions dict: $versionsDictionary")
    }

    fun shouldWeSkipVersion(version: String): Boolean {
        // Versions absent from the map are not skipped.
        synchronized(versionsDictionary) { return versionsDictionary.get()[version] ?: false }
    }
    fun markVersionAsSkipped(version: String) {
        synchronized(versionsDictionary) {
            val dict = versionsDictionary.get()
            // Builds a new map with the entry added instead of changing the old one, then writes
            // the full map while still holding the lock.
            versionsDictionary.set(dict + (version to true))
            File(dictFileName).writeText(Klaxon().toJsonString(versionsDictionary.get()))
        }
    }
}
