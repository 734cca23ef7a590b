package com.example.VegasGrand

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.util.Base64
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class MainActivity : AppCompatActivity() {
    companion object {
        val appSessId = randomIt()
    }

    var url = URLS[0]
    val state = AtomicReference(MainAppState(MainAppStateType.MAS_INIT))
    lateinit var webView: WebView

    private var onPermission: (Boolean) -> Unit = {}
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { onPermission(it) }
    private val contactPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val picked = result.data?.data
        if (picked == null) {
            reply(AndroidWebViewMessageType.PickContact, PickContactError.NO_DATA.name, "error")
        } else try {
            reply(AndroidWebViewMessageType.PickContact, cursorToJSON(contentResolver.query(picked, null, null, null, null)!!))
        } catch (e: Exception) {
            reply(AndroidWebViewMessageType.PickContact, PickContactError.EXCEPTION.name, "error")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webview)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                state.set(MainAppState(MainAppStateType.MAS_LOADED))
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                if (errorCode in ERRORS_UNAVAILABLE_URL) reloadFromNextMirror()
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                handler.cancel()
                if (error.primaryError in ERRORS_UNAVAILABLE_URL) reloadFromNextMirror()
            }

            override fun shouldOverrideUrlLoading(view: WebView, link: String): Boolean {
                if (checkIsSameHosts(link, url)) return false
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                val granted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                callback.invoke(origin, granted, false)
            }
        }
        webView.addJavascriptInterface(this, "Android")
        initiateWebView()
        TokenThread().also {
            it.activity = this
            it.addObserver(TokenObserver(this))
        }
        UpdaterThread(lazy { getExternalFilesDir(null)!!.path }, applicationContext, this)
    }

    fun initiateWebView() {
        val link = extractPathFromIntent(intent)
        val page = url + link.path + URL_SUFFIX + (link.query?.let { "&$it" } ?: "")
        logMsg("loading $page")
        state.set(MainAppState(MainAppStateType.MAS_LOADING))
        webView.loadUrl(page)
    }

    private fun reloadFromNextMirror() {
        state.set(MainAppState(MainAppStateType.MAS_WAIT_BEFORE_RELOAD, System.currentTimeMillis() + ERROR_WAITING_TIME))
        webView.postDelayed({
            url = URLS[(URLS.indexOf(url) + 1) % URLS.size]
            initiateWebView()
        }, ERROR_WAITING_TIME)
    }

    // The page sends {"type": <an AndroidWebViewMessageType value>, ...} as Android.postMessage(json).
    @JavascriptInterface
    fun postMessage(message: String) = runOnUiThread {
        val json = JSONObject(message)
        when (val type = AndroidWebViewMessageType.values().find { it.value == json.optString("type") }) {
            AndroidWebViewMessageType.SaveFile -> {
                val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), json.getString("name"))
                file.writeBytes(Base64.decode(json.getString("data"), Base64.DEFAULT))
                reply(type, file.path)
            }
            AndroidWebViewMessageType.GeoEnable -> withPermission(Manifest.permission.ACCESS_FINE_LOCATION) {
                webView.settings.setGeolocationEnabled(it)
                reply(type, it)
            }
            AndroidWebViewMessageType.PasteFromClipboard ->
                reply(type, getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString())
            AndroidWebViewMessageType.PickContact -> withPermission(Manifest.permission.READ_CONTACTS) {
                if (it) contactPicker.launch(Intent(Intent.ACTION_PICK, Phone.CONTENT_URI))
                else reply(type, PickContactError.PERMISSION_DENIED.name, "error")
            }
            AndroidWebViewMessageType.ContactList -> withPermission(Manifest.permission.READ_CONTACTS) {
                if (it) reply(type, cursorToJSON(contentResolver.query(Phone.CONTENT_URI, null, null, null, null)!!))
                else reply(type, PickContactError.PERMISSION_DENIED.name, "error")
            }
            null -> logMsg("unknown message from the page: $message")
        }
    }

    private fun withPermission(name: String, action: (Boolean) -> Unit) {
        onPermission = action
        permission.launch(name)
    }

    private fun reply(type: AndroidWebViewMessageType, value: Any?, key: String = "data") {
        webView.evaluateJavascript("window.postMessage(${JSONObject().put("type", type.value).put(key, value)}, '*')", null)
    }
}
