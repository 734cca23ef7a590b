// Stand-in for Firebase (com.google.firebase), whose Cloud Messaging needs Google's servers: a fixed project id.
package com.google.firebase

class FirebaseOptions(val projectId: String)

class FirebaseApp private constructor() {
    fun getOptions() = FirebaseOptions("vegasgrand-stand-in")

    companion object {
        private val app = FirebaseApp()
        fun getInstance() = app
    }
}
