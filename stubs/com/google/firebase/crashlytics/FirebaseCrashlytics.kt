// Stand-in for the Firebase Crashlytics crash-reporting service: writes what it is given to the log.
package com.google.firebase.crashlytics

import android.util.Log

/**
 * Unlike Crashlytics, nothing here is ever uploaded to Firebase; messages and exceptions only
 * reach logcat.
 */
class FirebaseCrashlytics private constructor() {
    fun log(message: String) {
        Log.i("FirebaseCrashlytics", message)
    }

    fun recordException(throwable: Throwable) {
        Log.e("FirebaseCrashlytics", "recordException", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
