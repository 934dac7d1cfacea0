/*
 * Runs VideoCompressionService on Robolectric against real ffmpeg and ffprobe programs on the
 * PATH, with inputs made from ffmpeg's lavfi test sources in a temporary folder. Each test inserts
 * queued rows for a batch and starts the service with that batch id. It then polls until a
 * condition holds, collecting notifications, and checks the rows, output files and notifications.
 * The tests cover the native transcoder, the fallback to ffmpeg commands, cancellation on destroy
 * and the completion notice withheld while the app is in front.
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoCompressionServiceTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var context: Context
    private lateinit var taskDatabase: TaskDatabase
    /**
     * Default batch for inserted rows and started services; a row given "batchId" to 8 and
     * start(8) use another.
     */
    private val batchId = 7L
    /**
     * Every notification seen, per id, in polling order; the same notice may appear many times.
     */
    private val notifications = mutableMapOf<Int, MutableList<Notification>>()

    @Before
    fun openApp() {
        // Creating the activity fills MainActivity.context, used here to open the database and
        // build intents.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        context = MainActivity.context
        taskDatabase = TaskDatabase(context)
    }

    @Test
    fun batchIsCompressedNatively() {
        // The completion notice is expected only when the app is not in front, so the process is
        // first marked as a foreground service.
        sendAppToBackground()
        val input = video("in.mp4", 3)
        // A whole three-second encode, then a one-second clip cut from second 1 to 2 of the same
        // input at another size.
        val whole = insert("inputFileAbsolutePath" to input, "outputFileAbsolutePath" to path("a.mp4"),
            "width" to 64, "height" to 48, "videoBitrate" to 100000, "audioBitrate" to 32000, "videoDuration" to 3)
        val clipped = insert("inputFileAbsolutePath" to input, "outputFileAbsolutePath" to path("b.mp4"),
            "width" to 96, "height" to 72, "startDuration" to 1, "endDuration" to 2, "videoDuration" to 1)

        val service = start()
        // Waits until the service has stopped itself and notification 16, the completion notice,
        // has been seen.
        awaitUntil { shadowOf(service.get()).isStoppedBySelf && 16 in notifications }

        for (id in listOf(whole, clipped)) {
            val row = row(id)
            assertEquals("completed", row["status"])
            // Both rows were done by the native path, marked 1 in nativeCompressed, and each
            // reported some progress.
            assertEquals(1L, row["nativeCompressed"])
            assertTrue((row["progress"] as Long) > 0)
        }
        // probe gives width, height and rounded seconds, so each output has its requested size and
        // the clip lasts 1 second.
        assertEquals("64,48,3", probe(path("a.mp4")))
        assertEquals("96,72,1", probe(path("b.mp4")))
        // Notification 15 carries the progress title, which counts the current task out of the
        // batch's two.
        assertTrue(notifications.getValue(15).any { text(it) == "We are compressing your video (2 of 2)" })
        assertEquals("Video compression is done", text(notifications.getValue(16).last()))
        // Both outputs, and nothing else, were handed to the media scanner.
        assertEquals(setOf(path("a.mp4"), path("b.mp4")), ShadowMediaScannerConnection.getSavedPaths())
    }

    @Test
    fun ffmpegRunsWhereTheTranscoderFails() {
        // The input paths do not exist, so the native transcoder fails and each row's
        // ffmpegCommand runs instead, reading the lavfi test source.
        val single = insert("inputFileAbsolutePath" to path("missing.mp4"), "outputFileAbsolutePath" to path("c.mp4"),
            "videoDuration" to 1, "ffmpegCommand" to "-y ${testSource(1)} -pix_fmt yuv420p ${path("c.mp4")}")
        // A shared pass log, so the second pass reads the statistics the first one wrote.
        val log = path("pass")
        // The first command writes only the pass log, discarding video through -f null -.
        // ffmpegTwoPassCommand then writes d.mp4.
        val twoPass = insert("inputFileAbsolutePath" to path("missing.mp4"), "outputFileAbsolutePath" to path("d.mp4"),
            "videoDuration" to 1, "isTwoPassRequest" to 1,
            "ffmpegCommand" to "-y ${testSource(1)} -c:v libx264 -b:v 50k -pass 1 -passlogfile $log -f null -",
            "ffmpegTwoPassCommand" to "-y ${testSource(1)} -c:v libx264 -b:v 50k -pass 2 -passlogfile $log ${path("d.mp4")}")
        // An old file already sits at the output path, to show that a failed task removes it.
        File(path("e.mp4")).writeText("stale")
        // This ffmpeg command reads the missing file itself, so ffmpeg fails as well.
        val failing = insert("inputFileAbsolutePath" to path("missing.mp4"), "outputFileAbsolutePath" to path("e.mp4"),
            "videoDuration" to 1, "ffmpegCommand" to "-y -i ${path("missing.mp4")} ${path("e.mp4")}")
        // Without an input path the transcoder's setup throws, before it starts.
        val noInput = insert("outputFileAbsolutePath" to path("i.mp4"), "videoDuration" to 1,
            "ffmpegCommand" to "-y ${testSource(1)} -pix_fmt yuv420p ${path("i.mp4")}")

        val service = start()
        awaitUntil { shadowOf(service.get()).isStoppedBySelf }

        assertEquals("completed", row(single)["status"])
        // nativeCompressed is not 1 when ffmpeg did the work.
        assertNotEquals(1L, row(single)["nativeCompressed"])
        assertTrue(File(path("c.mp4")).length() > 0)
        assertEquals("completed", row(twoPass)["status"])
        // isSecondPass set to 1 records that the second command ran.
        assertEquals(1L, row(twoPass)["isSecondPass"])
        assertEquals("64,48,1", probe(path("d.mp4")))
        assertEquals("error", row(failing)["status"])
        // errorMessage carries ffmpeg's own missing-file text.
        assertTrue((row(failing)["errorMessage"] as String).contains("No such file or directory"))
        // A failed task deletes its output, even a file that existed before the run.
        assertFalse(File(path("e.mp4")).exists())
        assertEquals("completed", row(noInput)["status"])
        assertTrue(File(path("i.mp4")).length() > 0)
    }

    @Test
    fun destroyCancelsTheRunningTask() {
        // A small input scaled up is slow to transcode, and -re makes ffmpeg run in real time.
        val native = insert("inputFileAbsolutePath" to video("long.mp4", 60), "outputFileAbsolutePath" to path("f.mp4"),
            "width" to 1280, "height" to 720, "videoDuration" to 60)
        // Scaling a 64x48 input up to 1280x720 keeps the native task running long enough to be
        // destroyed mid-way.
        var service = start()
        // Waits for the output to appear, so the task is surely running when the service is
        // destroyed.
        awaitUntil { File(path("f.mp4")).exists() }
        // After destroy the row must turn cancelled and its partial output must disappear, as
        // checked below.
        service.destroy()
        awaitUntil { row(native)["status"] == "cancelled" }
        assertFalse(File(path("f.mp4")).exists())

        // Batch 8 keeps this row apart from the cancelled batch 7 row, and -re makes ffmpeg read
        // the 60-second source in real time.
        val ffmpeg = insert("inputFileAbsolutePath" to path("missing.mp4"), "outputFileAbsolutePath" to path("g.mp4"),
            "videoDuration" to 60, "ffmpegCommand" to "-y -re ${testSource(60)} ${path("g.mp4")}", "batchId" to 8)
        // A new service for batch 8, so only the ffmpeg row is picked up.
        service = start(8)
        awaitUntil { File(path("g.mp4")).exists() }
        service.destroy()
        awaitUntil { row(ffmpeg)["status"] == "cancelled" }
        assertFalse(File(path("g.mp4")).exists())
    }

    @Test
    fun completionNoticeIsWithheldWhileTheAppIsInFront() {
        val checked = CountDownLatch(1)
        // AsyncTasks run inline and the latch opens after the first one, so the test knows such a
        // background check has finished.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run(); checked.countDown() })
        // The process list is left unchanged here, unlike the first test, and no size or duration
        // is given.
        insert("inputFileAbsolutePath" to video("in.mp4", 1), "outputFileAbsolutePath" to path("h.mp4"))

        start()
        assertTrue(checked.await(60, TimeUnit.SECONDS))
        // A short pause lets a notice posted right after the check show up before collecting.
        Thread.sleep(200)
        collectNotifications()
        // No notification with id 16 was ever posted.
        assertNull(notifications[16])
    }

    private fun path(name: String) = File(folder.root, name).path

    /**
     * A 64x48, 10 fps test pattern of the given length, as ffmpeg input arguments.
     */
    private fun testSource(seconds: Int) = "-f lavfi -i testsrc=duration=$seconds:size=64x48:rate=10"

    /**
     * Encodes the test pattern with a sine tone into an H.264 and AAC mp4 of the given length and
     * returns its path.
     */
    private fun video(name: String, seconds: Int): String {
        ffmpeg("-y", "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=64x48:rate=10", "-f", "lavfi",
            "-i", "sine=duration=$seconds", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-preset", "ultrafast",
            "-c:a", "aac", path(name))
        return path(name)
    }

    /** Width, height and whole seconds of a video. */
    private fun probe(path: String): String {
        // ffprobe prints width,height on one line and the duration on the next; csv=p=0 leaves out
        // section names.
        val values = ffmpeg("-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height:format=duration",
            "-of", "csv=p=0", path, program = "ffprobe").lines().filter { it.isNotBlank() }
        // For example, "64,48" and "3.000000" become "64,48,3".
        return values[0] + "," + Math.round(values[1].toDouble())
    }

    /**
     * stderr is merged into stdout, and the output is read before waitFor so a full pipe cannot
     * block the process. A non-zero exit fails the test with that output as the message.
     */
    private fun ffmpeg(vararg arguments: String, program: String = "ffmpeg"): String {
        val process = ProcessBuilder(program, *arguments).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(output, 0, process.waitFor())
        return output
    }

    /**
     * Adds batch id and queued status, then the given columns, so a batchId given here overrides
     * the default. Values must be Int or String or null; a Long would throw ClassCastException.
     */
    private fun insert(vararg values: Pair<String, Any?>): Long {
        val row = ContentValues().apply {
            put("batchId", batchId)
            put("status", "queued")
            values.forEach { (key, value) -> if (value is Int) put(key, value) else put(key, value as String?) }
        }
        return taskDatabase.database!!.insert("CompressionTasks", null, row)
    }

    /**
     * Reads one row by id into a column map through readRow.
     */
    private fun row(id: Long): Map<String, Any?> =
        taskDatabase.database!!.rawQuery("SELECT * FROM CompressionTasks WHERE id = ?", arrayOf(id.toString())).use {
            it.moveToFirst()
            taskDatabase.readRow(it)
        }

    private fun start(batch: Long = batchId): ServiceController<VideoCompressionService> {
        val intent = Intent(context, VideoCompressionService::class.java).putExtra("batchId", batch)
        return Robolectric.buildService(VideoCompressionService::class.java, intent).create().startCommand(0, 1)
    }

    private fun sendAppToBackground() {
        // IMPORTANCE_FOREGROUND_SERVICE is not plain foreground, so a check for foreground
        // importance sees the app as not in front.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setProcesses(listOf(
            RunningAppProcessInfo(context.packageName, Process.myPid(), arrayOf(context.packageName))
                .apply { importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE }
        ))
    }

    private fun collectNotifications() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Appends what is active at this moment, so a notice posted and removed between polls is
        // never seen.
        manager.activeNotifications.forEach { notifications.getOrPut(it.id) { mutableListOf() }.add(it.notification) }
    }

    /**
     * Gives the title, not the content text.
     */
    private fun text(notification: Notification) =
        notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun awaitUntil(condition: () -> Boolean) {
        // Two minutes, in milliseconds.
        val deadline = System.currentTimeMillis() + 120_000
        while (!condition()) {
            // Fails the test once the deadline passes with the condition still false; otherwise
            // notifications are collected every 20 ms.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            collectNotifications()
            Thread.sleep(20)
        }
    }
}
