// Stand-in for the Fetch download library (com.tonyodev.fetch2, served by no registry here): only the members
// that Fetcher.kt uses. It downloads a request's URL to its file over HTTP on a background thread and tells
// its listeners on the main thread: added, queued, started, progress, then completed or error. close() ends its threads.
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.DownloadBlock
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

enum class Priority { HIGH }

enum class NetworkType { ALL }

enum class Error { REQUEST_NOT_SUCCESSFUL }

class Request(val url: String, val file: String) {
    var priority: Priority? = null
    var networkType: NetworkType? = null
}

class Download(val url: String, val file: String)

class FetchConfiguration(val downloadConcurrentLimit: Int) {
    class Builder(context: Context) {
        private var limit = 1
        fun setDownloadConcurrentLimit(limit: Int) = apply { this.limit = limit }
        fun build() = FetchConfiguration(limit)
    }
}

interface FetchListener {
    fun onAdded(download: Download)
    fun onCancelled(download: Download)
    fun onCompleted(download: Download)
    fun onDeleted(download: Download)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onPaused(download: Download)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onRemoved(download: Download)
    fun onResumed(download: Download)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onWaitingNetwork(download: Download)
}

class Fetch(configuration: FetchConfiguration) {
    private val listeners = mutableListOf<FetchListener>()
    private val executor = Executors.newFixedThreadPool(configuration.downloadConcurrentLimit)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addListener(listener: FetchListener) = apply { listeners.add(listener) }

    fun enqueue(request: Request) {
        val download = Download(request.url, request.file)
        tell { it.onAdded(download) }
        tell { it.onQueued(download, false) }
        executor.execute {
            try {
                val started = System.currentTimeMillis()
                URL(request.url).openStream().use { input ->
                    tell { it.onStarted(download, listOf(), 1) }
                    File(request.file).apply { parentFile?.mkdirs() }.outputStream().use { input.copyTo(it) }
                }
                val bytesPerSecond = File(request.file).length() * 1000 / maxOf(1, System.currentTimeMillis() - started)
                tell { it.onProgress(download, 0, bytesPerSecond) }
                tell { it.onCompleted(download) }
            } catch (e: Exception) {
                tell { it.onError(download, Error.REQUEST_NOT_SUCCESSFUL, e) }
            }
        }
    }

    fun close() = executor.shutdown()

    private fun tell(call: (FetchListener) -> Unit) {
        mainHandler.post { listeners.forEach(call) }
    }

    companion object {
        fun getInstance(configuration: FetchConfiguration) = Fetch(configuration)
    }
}
