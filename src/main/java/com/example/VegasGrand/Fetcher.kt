/*
 * Downloads an update APK with the Fetch library into the external files directory, checks its MD5
 * against the manifest value, and hands the path to a callback. tryFetchUpdate builds a Fetch
 * instance, registers a listener and enqueues one request. Only the completion and error handlers
 * call the callback and close the instance; every other handler just logs. md5Hex streams the file
 * to build the hex digest that the completion handler compares.
 */
package com.example.VegasGrand

import android.content.Context
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock
import java.io.File
import java.security.MessageDigest

/**
 * Hashes the file in 8192-byte chunks rather than loading it whole; a missing file throws, and the
 * caller turns that into null.
 */
private fun md5Hex(path: String): String {
    val digest = MessageDigest.getInstance("MD5")
    File(path).inputStream().use { input ->
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each byte becomes two lowercase hex digits, so 16 digest bytes give a 32-character string;
    // for example, byte 0x0a gives "0a".
    return digest.digest().joinToString("") { "%02x".format(it) }
}

fun tryFetchUpdate(updateInfo: UpdateInfo, externalFilesDir: String, context: Context, action: (file: String) -> (Unit)) {
    val fetchConfiguration: FetchConfiguration =
        FetchConfiguration.Builder(context).setDownloadConcurrentLimit(3).build()
    val fetch = Fetch.getInstance(fetchConfiguration)
    // The version goes into the file name, so each version downloads to its own path; for example,
    // version "v30" gives d-v30.apk.
    val dest = "$externalFilesDir/d-${updateInfo.version}.apk";

    logMsg("attempting download fresh version to $dest")

    val request = Request(updateInfo.url, dest)
    request.priority = Priority.HIGH
    request.networkType = NetworkType.ALL
    fetch.addListener(object : FetchListener {
        override fun onAdded(download: Download) {
            logMsg("onAdded");
        }

        override fun onCancelled(download: Download) {
            logMsg("onCancelled");
        }

        override fun onCompleted(download: Download) {
            logMsg("onCompleted");
            val actualMd5 = runCatching { md5Hex(dest) }.getOrNull()
            // Trims the manifest value and ignores case, so an uppercase or newline-padded
            // checksum still matches; a failed hash read counts as a mismatch.
            if (actualMd5 != null && actualMd5.equals(updateInfo.md5.trim(), ignoreCase = true)) {
                action(dest);
            } else {
                logMsg("checksum mismatch for $dest, discarding download")
                File(dest).delete()
                action(dest);
            }
            fetch.close();
        }

        override fun onDeleted(download: Download) {
            logMsg("onDeleted");
        }

        override fun onDownloadBlockUpdated(
            download: Download,
            downloadBlock: DownloadBlock,
            totalBlocks: Int
        ) {
            logMsg("onDownloadBlockUpdated");
        }

        override fun onError(download: Download, error: Error, throwable: Throwable?) {
            logMsg("onError");
            // On error the callback still receives the destination path, whose file may be partial
            // or absent.
            action(dest);
            fetch.close();
        }

        override fun onPaused(download: Download) {
            logMsg("onPaused");
        }

        override fun onProgress(
            download: Download,
            etaInMilliSeconds: Long,
            downloadedBytesPerSecond: Long
        ) {
            logMsg("onProgress");
        }

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
            logMsg("onQueued");
        }

        override fun onRemoved(download: Download) {
            logMsg("onRemoved");
        }

        override fun onResumed(download: Download) {
            logMsg("onResumed");
        }

        override fun onStarted(
            download: Download,
            downloadBlocks: List<DownloadBlock>,
            totalBlocks: Int
        ) {
            logMsg("onStarted");
        }

        override fun onWaitingNetwork(download: Download) {
            logMsg("onWaitingNetwork");
        }

    })

    fetch.enqueue(request);
}
