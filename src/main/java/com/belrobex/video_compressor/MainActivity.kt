/*
 * onCreate fills two static late-initialized fields: the application context rather than the
 * activity itself, and the activity instance. Both are replaced each time an activity is created
 * again.
 */
package com.belrobex.video_compressor

import android.app.Activity
import android.content.Context
import android.os.Bundle

/**
 * The app's start. The UI is drawn by the Flutter side, so this only keeps the application context
 * and itself for the helpers that need them.
 */
class MainActivity : Activity() {
    companion object {
        /**
         * Reading either field before any onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
        lateinit var activity: Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = applicationContext
        activity = this
    }
}
