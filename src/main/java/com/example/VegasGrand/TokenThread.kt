/*
 * Fetches the Firebase messaging token and posts it, with the app session id and project id, to
 * the save-token path under the activity's URL. A thread started at construction runs one
 * state-machine step every TOKEN_SEND_INTERVAL ms. The get step asks Firebase asynchronously, and
 * its callback moves the state to send. The send step resolves redirects, posts the JSON, and
 * moves to sent or back to send. Reaching sent notifies observers with "success"; activity must be
 * set before a send step can succeed.
 */
package com.example.VegasGrand

import android.net.Uri
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Observable
import java.util.concurrent.atomic.AtomicReference

class TokenThread() : Observable() {
    /**
     * Starts in TS_SHOULD_GET with a switch time 30 s ahead, so the first fetch waits
     * UPDATER_INITIAL_WAIT. The AtomicReference lets the Firebase callback and the loop thread
     * exchange states.
     */
    private val state = AtomicReference(TokenState(TokenStateType.TS_SHOULD_GET, System.currentTimeMillis() + UPDATER_INITIAL_WAIT));
    private var token = ""

    lateinit var activity: MainActivity

    private lateinit var tokenThread: Thread

    init {
        tokenThread = Thread() {
            while (true) {
                try {
                    executeTokenStateMachineStep()
                } catch (e: Exception) {
                    Log.i(TOKEN_TAG, "failed to send token: $e")
                    // A failure mid-post reverts TS_SENDING to TS_SHOULD_SEND, so the next pass
                    // retries; failures in other states leave the state unchanged.
                    if (state.get().state == TokenStateType.TS_SENDING) switchToSend()
                }

                Thread.sleep(TOKEN_SEND_INTERVAL)
            }
        }
        tokenThread.name = "t-sender"
        tokenThread.start()
    }

    /**
     * Every switch resets time2switch to 0, so the next loop pass acts on the new state at once.
     */
    private fun switchToSend() {
        state.set(state.get().copy(state = TokenStateType.TS_SHOULD_SEND, time2switch = 0))
    }

    private fun switchToSending() {
        state.set(state.get().copy(state = TokenStateType.TS_SENDING, time2switch = 0))
    }

    private fun switchToSent() {
        state.set(state.get().copy(state = TokenStateType.TS_SENT, time2switch = 0))
        setChanged()
        notifyObservers("success")
        tokenThread.stop()
    }

    private fun executeTokenStateMachineStep() {
        // Wait until the state's switch time has been reached
        if (state.get().time2switch > System.currentTimeMillis()) {
            return
        }

        when (state.get().state) {
            TokenStateType.TS_SHOULD_GET -> {
                Log.i(TOKEN_TAG, "getting FCM token...")
                getToken()
            }

            TokenStateType.TS_SHOULD_SEND -> {
                Log.i(TOKEN_TAG, "will send FCM token...")
                sendToken()
            }

            TokenStateType.TS_SENDING -> {
                Log.i(TOKEN_TAG, "sending FCM token...")
            }

            TokenStateType.TS_SENT -> {
                Log.i(TOKEN_TAG, "FCM token sent...")
            }
        }
    }

    /**
     * Follows 301 and 302 responses recursively through their Location header, because automatic
     * following is switched off. It returns the first URL that answers with any other code, such
     * as 200 or 307.
     */
    fun getFinalURL(url: String): String {
        val con: HttpURLConnection = URL(url).openConnection() as HttpURLConnection
        con.instanceFollowRedirects = false
        con.connect()
        con.inputStream.close()
        return if (con.responseCode == HttpURLConnection.HTTP_MOVED_PERM || con.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            val location = con.getHeaderField("Location")
            con.disconnect()
            getFinalURL(location)
        } else {
            con.disconnect()
            url
        }
    }

    private fun sendToken() {
        val json = JSONObject()
        val projectId = FirebaseApp.getInstance().getOptions().projectId
        json.put("appSessId", MainActivity.appSessId);
        json.put("token", token);
        json.put("tokenProjectId", projectId);

        val finalURL = getFinalURL(
            Uri.parse(activity.url).buildUpon()
                .appendEncodedPath(FIREBASE_SAVE_TOKEN_PATH).toString()
        )

        val connection = URL(finalURL).openConnection() as? HttpURLConnection
        connection?.also {
            // Marks TS_SENDING before writing, so an exception during the post is caught by the
            // loop and retried; only HTTP 200 counts as sent.
            switchToSending()
            it.requestMethod = "POST"
            it.setRequestProperty("Content-Type", "application/json")
            it.doOutput = true
            it.doInput = true
            val os = it.outputStream
            os.write(json.toString().encodeToByteArray())
            os.close()
            val resCode = it.responseCode
            it.disconnect()

            if (resCode == HttpURLConnection.HTTP_OK) {
                switchToSent()
            } else {
                switchToSend()
            }
        }
    }

    private fun getToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TOKEN_TAG, "got error fetching token: ", task.exception)
                return@addOnCompleteListener
            }

            token = "${task.result}"
            Log.i(TOKEN_TAG, "Got token")
            switchToSend()
        }
    }
}
