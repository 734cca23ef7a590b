package com.example.VegasGrand

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.webkit.GeolocationPermissions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    // The phone's contacts, one of them.
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { addRow(arrayOf("Ann", "+100")) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val activity by lazy { start() }
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    private fun reply(): JSONObject {
        idle()
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        return JSONObject(script.substringAfter("window.postMessage(").substringBeforeLast(", '*')"))
    }

    private fun pick(contact: Uri?) {
        idle()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(contact))
    }

    private fun refusePermission() {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    }

    @Test
    fun saveFileWritesItToDownloads() {
        activity.postMessage("""{"type": "save-file", "name": "a.txt", "data": "aGVsbG8="}""")
        val path = reply().getString("data")
        assertEquals(File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.txt").path, path)
        assertEquals("hello", File(path).readText())
    }

    @Test
    fun geoEnableGrantsTheLocationToThePage() {
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.postMessage("""{"type": "geo-enable"}""")
        assertTrue(reply().getBoolean("data"))
        var allowed = false
        shadowOf(activity.webView).webChromeClient.onGeolocationPermissionsShowPrompt(
            "https://any.example", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertTrue(allowed)
    }

    @Test
    fun pasteFromClipboardRepliesWithItsText() {
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "copied"))
        activity.postMessage("""{"type": "paste-from-clipboard"}""")
        assertEquals("copied", reply().getString("data"))
    }

    @Test
    fun pickContactRepliesWithThePickedContact() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        app.grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.postMessage("""{"type": "pick-contact"}""")
        pick(Uri.withAppendedPath(Phone.CONTENT_URI, "1"))
        assertEquals("+100", reply().getJSONArray("data").getJSONObject(0).getString(Phone.NUMBER))
    }

    @Test
    fun contactListRepliesWithThePhonesContacts() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        app.grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.postMessage("""{"type": "contact-list"}""")
        assertEquals("Ann", reply().getJSONArray("data").getJSONObject(0).getString(Phone.DISPLAY_NAME))
    }

    @Test
    fun contactFailuresReplyWithTheirError() {
        activity.postMessage("""{"type": "contact-list"}""")
        refusePermission()
        assertEquals(PickContactError.PERMISSION_DENIED.name, reply().getString("error"))
        activity.postMessage("""{"type": "pick-contact"}""")
        refusePermission()
        assertEquals(PickContactError.PERMISSION_DENIED.name, reply().getString("error"))
        app.grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.postMessage("""{"type": "pick-contact"}""")
        pick(null)
        assertEquals(PickContactError.NO_DATA.name, reply().getString("error"))
        activity.postMessage("""{"type": "pick-contact"}""")
        pick(Uri.parse("content://no.provider/1"))
        assertEquals(PickContactError.EXCEPTION.name, reply().getString("error"))
    }
}
