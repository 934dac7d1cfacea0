/*
 * Runs on an AsyncTask's background thread and gives true only when some running process has the
 * app's package name and plain foreground importance.
 */
package database

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.os.AsyncTask

/**
 * Tells whether the app's own process is in the foreground.
 */
class ContextTask : AsyncTask<Context, Void, Boolean>() {
    override fun doInBackground(vararg params: Context): Boolean {
        val context = params[0].applicationContext
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // orEmpty turns a null process list into "not in front". IMPORTANCE_FOREGROUND_SERVICE
        // does not equal IMPORTANCE_FOREGROUND, so a process kept up by a service does not count.
        return activityManager.runningAppProcesses.orEmpty().any {
            it.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                it.processName == context.packageName
        }
    }
}
