/*
 * Starts the WebView on the UI thread once TokenThread reports "success"; notifications from any
 * other Observable only print that object's class.
 */
package com.example.VegasGrand

import java.util.Observable
import java.util.Observer

class TokenObserver(private val activity: MainActivity)  : Observer {
    override fun update(o: Observable?, eventName: Any?) {
        if (o is TokenThread) {
            if (eventName is String && eventName == "success") {
                activity.runOnUiThread {
                    activity.initiateWebView()
                }
            }
        } else {
            println(o?.javaClass.toString())
        }
    }
}
