package com.example.VegasGrand

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.URL

// The README's start, not a test: the stand-in site serves stubs/site/www on 127.0.0.1:8089, the "mirrors"
// setting points at it, and MainActivity is launched as Android would, with a "path" extra from -Dpath as a
// notification gives; the main looper runs for -Dseconds (60), the app's log printed, the pages it loads
// fetched from the site as its WebView would, and its dialogs shown.
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        System.setProperty("mirrors", Site(File("stubs/site/www"), 8089).url)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("path")?.let { intent.putExtra("path", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "60").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.state.get().state == MainAppStateType.MAS_LOADING) {
                val page = shadowOf(activity.webView).lastLoadedUrl
                println("page loaded: $page: ${URL(page).readText()}")
                activity.webView.webViewClient.onPageFinished(activity.webView, page)
            }
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
                println("dialog: ${it.findViewById<TextView>(android.R.id.message)?.text}")
                it.hide()
            }
            Thread.sleep(100)
        }
    }
}
