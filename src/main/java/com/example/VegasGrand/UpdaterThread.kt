/*
 * Polls a server for update metadata on a background thread named "u-checker", downloads the
 * proposed APK, checks its MD5 and asks the user in a dialog whether to install, postpone or skip
 * it. An AtomicReference holds the current UpdaterState, which is a state type (waiting,
 * downloading or waiting for user input) plus a switch time. Each loop step reads that state, and
 * the fetch, dialog and install paths set it back to waiting with a new delay. Skipped versions
 * persist through a VersionsHistoryContainer that is created lazily from the external directory.
 * The thread starts as soon as the object is constructed.
 */
package com.example.VegasGrand

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.beust.klaxon.Klaxon
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

class UpdaterThread(private val externalDir: Lazy<String>, private val appContext: Context, private val activity: MainActivity) {
    /**
     * Starts in the waiting state, with the switch time set UPDATER_INITIAL_WAIT ms after
     * construction.
     */
    private val state = AtomicReference(UpdaterState(UpdaterStateType.US_WAITING, System.currentTimeMillis() + UPDATER_INITIAL_WAIT))
    /**
     * Lazy, so the skip-list file is read on the checker thread the first time a version is
     * checked, not during construction.
     */
    private val versionsDict: VersionsHistoryContainer by lazy { VersionsHistoryContainer(externalDir.value) }

    private fun executeDownloadSteps() {
        // The update JSON is fetched from UPDATE_PATH, appended already encoded, to the path of
        // the activity's current URL.
        val base = Uri.parse(activity.url)
        val path = base.buildUpon().appendEncodedPath(UPDATE_PATH)
        logMsg("checking for updates... $path")
        with(URL(path.toString()).openConnection()) {
            connect()
            this.getInputStream()?.use {
                it.bufferedReader().readText()
            }?.let { str ->
                logMsg("got update json: $str")
                // If Klaxon yields null here, the inner let returns null, so the chain falls
                // through to the elvis branch below and is logged as a fetch failure.
                val updateInfo = Klaxon().parse<UpdateInfo>(str)
                updateInfo?.let {
                    if (versionsDict.shouldWeSkipVersion(it.version))
                    {
                        logMsg("version ${it.version} were marked as skipped before... not downloading...")
                        switchToWaiting(UPDATE_CHECK_INTERVAL)
                    }
                    else if (it.version != CURRENT_VERSION) {
                        tryFetchUpdate(it, externalDir.value, appContext) { apk ->
                            if (!File(apk).exists() || md5File(apk) != it.md5) {
                                logMsg("Incorrect md5 for ${it.version}")
                                switchToWaiting(UPDATE_CHECK_INTERVAL)
                            } else
                                shouldWeAttemptInstallingUpdate(it.version, apk)
                        }
                    } else {
                        logMsg("remote proposes version ${it.version} and our current version is $CURRENT_VERSION, doing nothing...")
                        switchToWaiting(UPDATE_CHECK_INTERVAL)
                    }

                }
            } ?: let {
                logMsg("failed to fetch json from $path")
                switchToWaiting(UPDATE_CHECK_INTERVAL)
            }
        }
    }
    private fun switchToDownloading() {
        // copy replaces only the state type and keeps the previous switch time; switchToWaiting is
        // the only transition that sets a new one.
        state.set(state.get().copy(UpdaterStateType.US_DOWNLOADING))
    }
    private fun switchToWaitingUserInput() {
        state.set(state.get().copy(UpdaterStateType.US_WAITING_USER_INPUT))
    }
    /**
     * With the default of 0, the switch time becomes the current time.
     */
    fun switchToWaiting(waitTimeMS: Long = 0) {
        state.set(state.get().copy(UpdaterStateType.US_WAITING, System.currentTimeMillis() + waitTimeMS))
    }
    /**
     * Called once per loop iteration. Moving to US_DOWNLOADING before the network work makes later
     * calls take the skipping branch until something sets US_WAITING again.
     */
    private fun executeUpdaterStateMachineStep() {
        if (state.get().time2switch < System.currentTimeMillis())
            return

        when (state.get().state) {
            UpdaterStateType.US_WAITING -> {
                switchToDownloading()
                executeDownloadSteps()
            }
            UpdaterStateType.US_DOWNLOADING -> {
                logMsg("still downloading... just skipping...")
            }
            UpdaterStateType.US_WAITING_USER_INPUT -> {
                logMsg("waiting for user input... just skipping...")
            }
            else -> {

            }
        }
    }


    /**
     * Public so the fetch callback can call it. It rechecks the skip list before prompting the
     * user.
     */
    fun shouldWeAttemptInstallingUpdate(version:String, apk:String) {

        if (versionsDict.shouldWeSkipVersion(version)) {
            logMsg("version $version were previously marked as skipped...")
            switchToWaiting(UPDATE_CHECK_INTERVAL)
            return
        }

        // One listener serves all three buttons and maps the pressed button to a
        // VersionDialogResult; any other code counts as "not now".
        val dialogClickListener =
            DialogInterface.OnClickListener { _, which ->
                val clickResult = when (which) {
                    DialogInterface.BUTTON_POSITIVE -> VersionDialogResult.VDR_YES_INSTALL
                    DialogInterface.BUTTON_NEGATIVE -> VersionDialogResult.VDR_NOT_NOW
                    DialogInterface.BUTTON_NEUTRAL -> VersionDialogResult.VDR_SKIP_VERSION
                    else -> VersionDialogResult.VDR_NOT_NOW
                }

                when (clickResult) {
                    VersionDialogResult.VDR_YES_INSTALL -> {
                        logMsg("user confirmed he wants update right now...")
                        attemptInstallUpdate(apk)
                        // Resets to waiting even though attemptInstallUpdate finishes the
                        // activity.
                        switchToWaiting(UPDATE_CHECK_INTERVAL)
                    }
                    VersionDialogResult.VDR_NOT_NOW -> {
                        logMsg("not installing update for now (user rejected)....")
                        switchToWaiting(UPDATE_CHECK_INTERVAL)
                    }
                    VersionDialogResult.VDR_SKIP_VERSION -> {
                        logMsg("skipping the version, user told us to do so...")
                        versionsDict.markVersionAsSkipped(version)
                        // Waits 40 * 60 * 1000 = 2,400,000 ms, which is 40 minutes, instead of the
                        // usual interval.
                        switchToWaiting(40 * 60 *1000)
                    }
                }
            }
        val dia = AlertDialog.Builder(activity)
            .setTitle("Update is ready")
            .setMessage("Do you want to install version $version?")
            .setPositiveButton("Yes", dialogClickListener)
            .setNegativeButton("Remind me later", dialogClickListener)
            .setNeutralButton("Skip the version", dialogClickListener)
            .create()
        dia.show()
        // Stops further checks until one of the buttons runs the listener above, which switches
        // back to waiting.
        switchToWaitingUserInput()
    }
    private fun attemptInstallUpdate(apk:String)
    {

        val file = File(apk)
        logMsg("file with apk is E:${file.exists()}, P:${file.absolutePath}")
        val contentUri:Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(appContext, appContext.packageName, file)
        } else {
            Uri.fromFile(file)
        }

        val intent = Intent(Intent.ACTION_VIEW, contentUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
        // This assignment replaces every flag added above, which is why the read-URI grant is
        // added again on the next line.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        appContext.startActivity(intent)

        activity.finish()
    }
    /**
     * Declared last, so state and versionsDict are already initialized when the thread starts in
     * also. A step that throws is logged and resets to waiting instead of ending the loop, which
     * repeats every UPDATE_CHECK_INTERVAL ms.
     */
    private var updaterThread =
        Thread({
            while (true) {
                try {
                    executeUpdaterStateMachineStep()
                }
                catch (exc: Exception) {
                    logMsg("failed to check updates: $exc")
                    switchToWaiting(UPDATE_CHECK_INTERVAL)
                }
                Thread.sleep(UPDATE_CHECK_INTERVAL)
            }
        }, "u-checker").also {
            it.start()
        }
}
