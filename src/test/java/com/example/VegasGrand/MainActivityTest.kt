package com.example.VegasGrand

import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.webkit.SslErrorHandler
import android.webkit.WebViewClient
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration

// The stand-in site for the tests, with two mirrors pointing at it.
val site: Site by lazy {
    Site(Files.createTempDirectory("site").toFile()).also {
        System.setProperty("mirrors", "${it.url},${it.url.replace("127.0.0.1", "localhost")}")
    }
}

fun start(intent: Intent? = null): MainActivity {
    site
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleUntil(seconds: Long = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        idle()
        Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsTheFirstMirrorWithTheSuffixAndTheIntentsPath() {
        val activity = start(Intent().putExtra("path", "news?id=7"))
        val webView = shadowOf(activity.webView)
        assertEquals(URLS[0] + "news" + URL_SUFFIX + "&id=7", webView.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertEquals(MainAppStateType.MAS_LOADING, activity.state.get().state)
        webView.webViewClient.onPageFinished(activity.webView, webView.lastLoadedUrl)
        assertEquals(MainAppStateType.MAS_LOADED, activity.state.get().state)
        val link = extractPathFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://any.example/promo?x=1")))
        assertEquals(IntentLink("promo", "x=1"), link)
    }

    @Test
    fun unavailableMirrorMovesToTheNextAfterTheWait() {
        val activity = start()
        val client = shadowOf(activity.webView).webViewClient
        client.onReceivedError(activity.webView, WebViewClient.ERROR_FILE_NOT_FOUND, "", URLS[0])
        assertEquals(MainAppStateType.MAS_LOADING, activity.state.get().state)
        client.onReceivedError(activity.webView, WebViewClient.ERROR_CONNECT, "", URLS[0])
        assertEquals(MainAppStateType.MAS_WAIT_BEFORE_RELOAD, activity.state.get().state)
        assertEquals(URLS[0], activity.url)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ERROR_WAITING_TIME))
        assertEquals(URLS[1], activity.url)
        assertTrue(shadowOf(activity.webView).lastLoadedUrl.startsWith(URLS[1]))
        val expired = SslError(SslError.SSL_EXPIRED, SslCertificate("", "", "", ""), URLS[1])
        client.onReceivedSslError(activity.webView, SslErrorHandler(), expired)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ERROR_WAITING_TIME))
        assertEquals(URLS[0], activity.url)
    }

    @Test
    fun linkToAnotherHostLeavesTheWebView() {
        val activity = start()
        val client = shadowOf(activity.webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, URLS[0] + "news"))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://elsewhere.example/x"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://elsewhere.example/x", opened.dataString)
    }

    @Test
    fun pushTokenIsSavedOnTheSiteAndThePageLoadedAgain() {
        val activity = start()
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, URLS[0])
        // The first mirror asked answers the token's POST with 503; the token is sent again, to the site.
        val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        refusing.createContext("/") { exchange ->
            exchange.sendResponseHeaders(if (exchange.requestMethod == "POST") 503 else 200, -1)
            exchange.close()
            if (exchange.requestMethod == "POST") activity.url = URLS[0]
        }
        refusing.start()
        activity.url = "http://127.0.0.1:${refusing.address.port}/"
        idleUntil(60) { activity.state.get().state == MainAppStateType.MAS_LOADING }
        refusing.stop(0)
        val saved = JSONObject(site.requests.last { it.startsWith("POST /save-token") }.substringAfter("save-token "))
        assertEquals(MainActivity.appSessId, saved["appSessId"])
        assertEquals(FirebaseMessaging.getInstance().token.result, saved["token"])
        assertEquals(FirebaseApp.getInstance().getOptions().projectId, saved["tokenProjectId"])
    }
}
