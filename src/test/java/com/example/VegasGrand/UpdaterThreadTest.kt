package com.example.VegasGrand

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdaterThreadTest {
    private fun offer(version: String, md5: String? = null) {
        val apk = File(site.dir, "$version.apk").apply { writeText("apk $version") }
        File(site.dir, "apps").mkdirs()
        File(site.dir, UPDATE_PATH).writeText(
            """{"version": "$version", "url": "${site.url}$version.apk", "prompt": true, "md5": "${md5 ?: md5File(apk.path)}"}"""
        )
    }

    private fun answerDialog(button: Int) {
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    private fun downloaded(activity: MainActivity, version: String) = File(activity.getExternalFilesDir(null), "d-$version.apk")

    @After
    fun withdrawTheOffer() {
        File(site.dir, UPDATE_PATH).delete()
    }

    @Test
    fun newerVersionIsOfferedAndYesInstallsIt() {
        offer("v30")
        val activity = start()
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.vegasgrand.com/files/d-v30.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun skippedVersionIsNotDownloadedAgain() {
        offer("v31")
        val activity = start()
        answerDialog(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(File(activity.getExternalFilesDir(null), "versions.dict.json").readText().contains("v31"))
        downloaded(activity, "v31").delete()
        val before = site.requests.size
        start()
        idleUntil { site.requests.drop(before).any { it.startsWith("GET /$UPDATE_PATH") } }
        Thread.sleep(1000)
        assertFalse(site.requests.drop(before).any { it.contains("v31.apk") })
    }

    @Test
    fun checksumMismatchBringsNoDialogAndLeavesNoFile() {
        offer("v32", "0".repeat(32))
        val activity = start()
        idleUntil { site.requests.any { it.startsWith("GET /v32.apk") } }
        Thread.sleep(1000)
        idle()
        assertFalse(downloaded(activity, "v32").exists())
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(ShadowLog.getLogsForTag(UPDATER_TAG).any { it.msg == "Incorrect md5 for v32" })
    }
}
