/*
 * Shared helpers for logging under UPDATER_TAG, random 32-character tokens, MD5 hex digests of
 * files and strings, reading a path and query from an Intent, turning a Cursor into a JSON array,
 * and comparing URL hosts.
 */
package com.example.VegasGrand

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.util.Log
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

const val abet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
fun logMsg(msg: String) = Log.i(UPDATER_TAG, msg)

/**
 * Builds 32 characters, each drawn uniformly from the 62 letters and digits in abet.
 */
fun randomIt(): String{
    return (0..31)
        .map { abet[Random.nextInt(0, abet.length)] }
        .joinToString("")
}
fun md5File(path: String): String {
    val md = MessageDigest.getInstance("MD5")
    md.update(File(path).readBytes())
    // BigInteger drops leading zero digits, so a digest whose hex form has 30 characters gets two
    // '0's in front to reach 32.
    return BigInteger(1, md.digest()).toString(16).let {
        String.format("%32s", it).replace(' ', '0')
    }

}
fun md5String(string: String): String {
    val md = MessageDigest.getInstance("MD5")
    return BigInteger(1, md.digest(string.toByteArray())).toString(16).padStart(32, '0')
}

/**
 * A "path" extra wins over the intent's data. For example, "games/list?id=3" gives path
 * "games/list" and query "id=3"; only the text between the first and second '?' becomes the query.
 */
fun extractPathFromIntent(intent: Intent): IntentLink {
    val path = intent.extras?.getString("path")
    if (path != null) {
        val valuesBase = path.split("?")
        return IntentLink(
            valuesBase[0],
            if (valuesBase.size > 1) valuesBase[1] else null
        )
    }
    if (intent.action == Intent.ACTION_VIEW && intent.data != null) {
        return IntentLink(
            intent.data?.path?.drop(1) ?: "",
            intent.data?.query
        )
    }
    return IntentLink()
}
/**
 * Each row becomes an object keyed by column name, with every value read as a string. An empty
 * cursor yields an empty array, and the cursor is closed before returning, so callers cannot reuse
 * it.
 */
fun cursorToJSON(cursor: Cursor): JSONArray {
    val resultSet = JSONArray()
    var rowObject: JSONObject
    var colCount: Int
    cursor.moveToFirst()
    while (!cursor.isAfterLast) {
        colCount = cursor.columnCount
        rowObject = JSONObject()
        for (j in 0 until colCount) {
            if (cursor.getColumnName(j) != null) {
                try {
                    rowObject.put(cursor.getColumnName(j), cursor.getString(j))
                } catch (e: Exception) {
                    Log.d(TOKEN_TAG, "cursorToJSON error: " + e.message)
                }
            }
        }
        resultSet.put(rowObject)
        cursor.moveToNext()
    }
    cursor.close()
    return resultSet
}

/**
 * Compares hosts only, so scheme, port and path may differ; two strings with no host both give
 * null and count as equal.
 */
fun checkIsSameHosts(u1: String, u2: String) : Boolean {
    return Uri.parse(u1).host == Uri.parse(u2).host
}
