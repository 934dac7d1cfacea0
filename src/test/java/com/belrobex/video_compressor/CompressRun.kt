/*
 * A manual runner that prints instead of asserting. It loads tasks from a JSON file into one fresh
 * batch, sends the app to the background and starts the compression service. It then waits until
 * the service stops, and prints every row of the batch and the latest form of each notification
 * posted. Any column can be set from the file by its name.
 */
package com.belrobex.video_compressor

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Process
import app.database.TaskDatabase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app as the Flutter side and Android would: `mvn -q test -Dtest=CompressRun -Dtasks=<file.json>`.
 * Each object of the JSON array becomes a row of CompressionTasks in one batch.
 */
@RunWith(RobolectricTestRunner::class)
class CompressRun {
    @Test
    fun run() {
        // Without -Dtasks the property is null and the File constructor throws before anything
        // starts.
        val tasks = JSONArray(File(System.getProperty("tasks")).readText())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val context = MainActivity.context
        val database = TaskDatabase(context).database!!
        // The current time in milliseconds serves as a batch id that rows from earlier runs do not
        // share.
        val batchId = System.currentTimeMillis()
        for (i in 0 until tasks.length()) {
            val task = tasks.getJSONObject(i)
            val row = ContentValues()
            for (key in task.keys()) {
                when (val value = task.get(key)) {
                    // JSON null becomes SQL null, booleans 1 or 0, whole numbers Long, other
                    // numbers Double and anything else text. So {"width": 640, "isTwoPassRequest":
                    // true} stores 640 and 1.
                    JSONObject.NULL -> row.putNull(key)
                    is Boolean -> row.put(key, if (value) 1 else 0)
                    is Int, is Long -> row.put(key, (value as Number).toLong())
                    is Number -> row.put(key, value.toDouble())
                    else -> row.put(key, value.toString())
                }
            }
            // Put after the file's keys, so a batchId or status given in the JSON is overwritten.
            row.put("batchId", batchId)
            row.put("status", "queued")
            database.insert("CompressionTasks", null, row)
        }

        // The user leaves the app while the batch runs; the service keeps the process up.
        activity.pause().stop()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The process is reported as a foreground service, not plain foreground, so a foreground
        // check sees the app as not in front and the completion notice can be posted.
        shadowOf(activityManager).setProcesses(listOf(
            RunningAppProcessInfo(context.packageName, Process.myPid(), arrayOf(context.packageName))
                .apply { importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE }
        ))

        val intent = Intent(context, VideoCompressionService::class.java).putExtra("batchId", batchId)
        // create runs onCreate first, then startCommand(0, 1) passes flags 0 and start id 1 to
        // onStartCommand, as Android would.
        val service = Robolectric.buildService(VideoCompressionService::class.java, intent)
            .create().startCommand(0, 1).get()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = sortedMapOf<Int, Notification>()
        // Ten minutes, in milliseconds, as an upper bound on the wait.
        val deadline = System.currentTimeMillis() + 10 * 60 * 1000
        while (System.currentTimeMillis() < deadline) {
            // Notifications are polled into a map by id, so each id keeps the last form seen, even
            // after it is removed.
            notificationManager.activeNotifications.forEach { posted[it.id] = it.notification }
            // Done once the service has stopped itself and notification 16, the completion notice
            // in the service tests, has appeared.
            if (shadowOf(service).isStoppedBySelf && 16 in posted) break
            Thread.sleep(50)
        }

        println("stopped by itself: ${shadowOf(service).isStoppedBySelf}")
        // Every column is printed as text, whatever its stored type.
        database.rawQuery("SELECT * FROM CompressionTasks WHERE batchId = ?", arrayOf(batchId.toString())).use {
            while (it.moveToNext()) {
                println("row:")
                for (column in it.columnNames) println("  $column = ${it.getString(it.getColumnIndexOrThrow(column))}")
            }
        }
        posted.forEach { (id, notification) ->
            println("notification $id: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}" +
                " | ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }
}
