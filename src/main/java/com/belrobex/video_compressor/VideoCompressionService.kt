/*
 * Runs a batch of video compression tasks one after another inside a foreground service.
 * onStartCommand loads a batch from TaskDatabase, and startBatch chains the tasks, advancing
 * currentIndex each time a task's callback fires. Each task is first tried with the native
 * transcoder pipeline and falls back to an FFmpegKit command, which runs twice for two-pass tasks.
 * Progress from either path is written to the task row and shown on notification 15, while the
 * global FFmpegKit statistics callback reads compressionTasks[currentIndex] and secondPass, so
 * those fields must track the running task. Finished outputs go to the media scanner and the
 * returned media id is saved; after the last task the service stops itself and may post
 * notification 16.
 */
package com.belrobex.video_compressor

import F.i_2
import F.u_2
import database.ContextTask
import database.NotificationIcons
import app.database.TaskDatabase
import video.compress.CompressTaskData
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import c4.c_2
import c4.g_2
import com.antonkarpenko.ffmpegkit.FFmpegKit
import com.antonkarpenko.ffmpegkit.FFmpegKitConfig
import com.antonkarpenko.ffmpegkit.ReturnCode
import com.antonkarpenko.ffmpegkit.Statistics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import d4.d_2
import java.util.concurrent.Future
import kotlin.math.roundToInt

class VideoCompressionService : Service() {
    /**
     * Set to applicationContext in both onCreate and onStartCommand; the lazy taskStore reads it,
     * so taskStore must not be touched before one of those runs.
     */
    lateinit var context: Context

    /**
     * Holds the batch being processed; updateStatistics and the transcoder progress use its size
     * and the entry at currentIndex.
     */
    var compressionTasks = listOf<CompressTaskData>()
    /**
     * True while the running FFmpeg command is the second pass of a two-pass task; statistics
     * callbacks use it to place progress in the upper half.
     */
    var secondPass = false

    var currentIndex = 0

    private val compressingMessage = "We are compressing your video"
    private var progressBuilder: i_2.e_2? = null
    private var notificationManager: NotificationManager? = null

    private val taskStore by lazy {
        TaskDatabase(context)
    }

    /**
     * Kept so onDestroy can cancel a running native transcode.
     */
    var transcodeFuture: Future<Void?>? = null

    private fun startCompressTask(
        compressTaskData: CompressTaskData,
        callBack: (Long?, Int) -> Unit,
        isSecondPassExecution: Boolean = false
    ) {
        // Its result is not checked; the task goes ahead whether or not the permission was
        // granted.
        FileUtils.ensureWritePermission()

        // A task without an id returns without calling callBack, so the batch does not move past
        // it.
        if (compressTaskData.id == null) return;

        // The native transcoder is tried first; on success the batch callback gets the task id and
        // exit code 0, and on false the FFmpeg path runs instead.
        transcodeVideo(compressTaskData) { isTranscodeSupported ->
            if (isTranscodeSupported) {
                callBack(compressTaskData.id, 0)
            } else {
                executeFFMPEG(compressTaskData, callBack, isSecondPassExecution)
            }
        }
    }

    private fun printLog(log: com.antonkarpenko.ffmpegkit.Log) {
        Log.d("VideoCompressionService", "onLogCallBack: " + log.sessionId + " " + log.message)
    }

    private fun updateStatistics(statistics: Statistics) {
        // Statistics arrive through a global FFmpegKit callback, so the running task is taken from
        // currentIndex; a missing videoDuration falls back to 1.
        if (compressionTasks.isNotEmpty()) {
            val compressionTaskData = compressionTasks[currentIndex]
            val percent = computeProgressPercent(
                compressionTaskData.id!!,
                statistics,
                statistics.sessionId,
                compressionTaskData.videoDuration ?: 1,
                compressionTaskData.isTwoPassRequest,
                secondPass
            )

            Log.d(
                "VideoCompressionService",
                "StatisticsCallback " + percent
            )
            updateProgressNotification(
                percent,
                currentIndex,
                compressionTasks.size,
                compressionTaskData.isTwoPassRequest,
                if (secondPass) 2 else 1
            )
        }
    }

    private fun executeFFMPEG(
        compressTaskData: CompressTaskData,
        callBack: (Long?, Int) -> Unit,
        isSecondPassExecution: Boolean
    ) {
        if (compressTaskData.id == null) return;

        FFmpegKitConfig.clearSessions()

        taskStore.updateStatus(compressTaskData.id!!, "in_progress")
        // Status and pass flag are written before the command starts, so the stored row reflects
        // the pass in progress.
        taskStore.updateSecondPass(compressTaskData.id!!, isSecondPassExecution)

        secondPass = isSecondPassExecution
        val executionCommand =
            if (isSecondPassExecution) compressTaskData.ffmpegTwoPassCommand else compressTaskData.ffmpegCommand

        Log.d("VideoCompressionService", "Executing FFMPEG: " + executionCommand)
        FFmpegKit.executeAsync(executionCommand) { session ->
            try {
                val returnCode = session.returnCode
                val executionId = session.sessionId
                val isTwoPassRequest = compressTaskData.isTwoPassRequest

                Log.d(
                    "VideoCompressionService",
                    "executeFFMPEG:executionId: $executionId returnCode:$returnCode isTwoPassRequest: $isTwoPassRequest "
                )

                if (returnCode.value == ReturnCode.SUCCESS) {
                    // A successful first pass starts the second pass through startCompressTask, so
                    // transcodeVideo is tried again before FFmpeg runs ffmpegTwoPassCommand; the
                    // gallery scan and the 'completed' status wait for the final pass.
                    if (compressTaskData.isTwoPassRequest && !isSecondPassExecution) {
                        startCompressTask(compressTaskData, callBack, true)
                    } else {
                        Log.d("VideoCompressionService", "Async command execution completed successfully.")
                        addToGallery(
                            compressTaskData.id!!,
                            compressTaskData.outputFileAbsolutePath
                        )
                        taskStore.updateStatus(compressTaskData.id!!, "completed")
                    }
                } else if (returnCode.value == ReturnCode.CANCEL) {
                    Log.d(
                        "VideoCompressionService",
                        "Async command execution cancelled by user."
                    )

                    // The delete is guarded so that an exception cannot skip the 'cancelled'
                    // status write.
                    try {
                        FileUtils.deleteFile(compressTaskData.outputFileAbsolutePath)
                    } catch (e: Exception) {
                        Log.e("VideoCompressionService", "Error writing to file: ${e.message}")
                    }

                    taskStore.updateStatus(compressTaskData.id!!, "cancelled")
                } else {
                    Log.d(
                        "VideoCompressionService",
                        String.format(
                            "Async command execution failed with returnCode=%d.",
                            returnCode.value
                        )
                    )
                    // On failure the partial output is removed and the full FFmpeg log is stored
                    // with the 'error' status.
                    FileUtils.deleteFile(compressTaskData.outputFileAbsolutePath)
                    taskStore.updateStatusWithError(
                        compressTaskData.id!!,
                        "error",
                        session.logsAsString
                    )
                }

                // Only single-pass runs and second passes report to callBack, whatever their
                // return code, so the batch moves on once per task.
                if (!compressTaskData.isTwoPassRequest || isSecondPassExecution) {
                    callBack(session.sessionId, returnCode.value)
                }

                // A code that is neither success nor cancel is thrown so the catch below sends the
                // session logs to Crashlytics; cancels return without reporting.
                if (returnCode.isValueCancel) return@executeAsync
                if (!returnCode.isValueSuccess) throw Throwable(session.logsAsString)
            } catch (e: Throwable) {
                Log.d("VideoCompressionService", "executeFFMPEG: $e")
                FirebaseCrashlytics.getInstance().log(e.message ?: "")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    private fun createProgressNotification() {
        notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The builder is kept in progressBuilder and reused by every progress update, so those
        // updates share this channel id and the content intent set below.
        progressBuilder = i_2.e_2(this, "VideoCompressorProgress")
            .G(NotificationIcons.smallIcon)
            .o(compressingMessage)
            .k(5748064)

        val notificationIntent = Intent(
            applicationContext,
            MainActivity::class.java
        ).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        // Request code 0 and the same target intent are used by the completion notification, so
        // both open MainActivity with CLEAR_TOP and SINGLE_TOP.
        val intent = PendingIntent.getActivity(
            applicationContext,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        progressBuilder?.m(intent)
    }

    private fun showCompletionNotification() {
        // NotificationChannel exists only from API 26; the completion notice registers the
        // progress channel id again, this time with a different name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel("VideoCompressorProgress", "Compression Completed")
        }

        val notificationIntent = Intent(
            applicationContext,
            MainActivity::class.java
        ).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        val pendingNotificationIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = i_2.e_2(this, "VideoCompressorProgress")
        val notification: Notification = builder.G(NotificationIcons.smallIcon)
            .o("Video compression is done")
            .m(pendingNotificationIntent)
            .g(true)
            .k(5748064)
            .d()

        // Uses id 16 rather than the progress and foreground id 15 that startBatch cancels, so
        // this notice stays after the progress notification is removed.
        notificationManager?.notify(16, notification)
    }

    private fun updateProgressNotification(
        percent: Int,
        activeIndex: Int,
        totalVideoCount: Int,
        hasPass2: Boolean,
        currentPass: Int,
    ) {
        var percent = percent
        // Two-pass progress is split in halves: pass 1 maps 0–100 onto 0–50 and pass 2 onto
        // 50–100, e.g. 60% in pass 2 shows 30 + 50 = 80%.
        if (hasPass2) {
            percent = (percent / 2)

            if (currentPass != 1) percent += 50
        }

        val percentText = "$percent%"

        // The count uses activeIndex + 1, so the third task of five shows "(3 of 5)"; single-video
        // batches show no count.
        val message =
            compressingMessage + if (totalVideoCount > 1)
                " (${activeIndex + 1} of ${totalVideoCount})"
            else
                ""

        val notification = progressBuilder?.o(message)
            ?.C(100, percent, false)
            ?.n(percentText)
            ?.d()
        // Id 15 is the id the foreground notification was started with, so each update replaces
        // it.
        notificationManager?.notify(15, notification)
    }

    private fun startForegroundNotification(notification: Notification) {
        // From API 29 the data-sync foreground type is passed with the notification; older
        // releases use the plain startForeground call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            u_2.a(
                this,
                15,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(15, notification)
        }
    }

    private fun updateTaskProgress(
        taskId: Long,
        isTwoPassRequest: Boolean,
        isSecondPass: Boolean,
        completePercentage: Int
    ) {
        val criteria = mapOf("id" to taskId)
        val payload = mutableMapOf<String, Any>(
            "progress" to completePercentage,
            "lastStatusOrProgressUpdatedTime" to taskStore.currentTime()
        )

        // During the first pass of a two-pass task, the stored isSecondPass flag is written as 0
        // alongside the progress.
        if (isTwoPassRequest && !isSecondPass) {
            payload["isSecondPass"] = 0
        }
        taskStore.updateWhere(criteria, payload)
    }

    private fun computeProgressPercent(
        taskId: Long,
        statistics: Statistics,
        executionId: Long,
        videoDuration: Long,
        isTwoPassRequest: Boolean,
        isSecondPass: Boolean,
    ): Int {
        if (executionId != statistics.sessionId) return 0;

        // The code divides statistics.time by 1000 and compares it with videoDuration: 45000 of a
        // 90-long video gives 45 * 100 / 90 = 50.
        val completePercentage =
            ((statistics.time / 1000) * 100 / videoDuration).toInt()
        // Values over 100 return 100 without writing progress to the task row.
        if (completePercentage > 100) return 100;

        updateTaskProgress(taskId, isTwoPassRequest, isSecondPass, completePercentage)
        return completePercentage
    }

    private fun transcodeVideo(compressTaskData: CompressTaskData, onDone: (Boolean) -> Unit) {
        // Below API 28 the native transcoder is not attempted, and the caller falls back to
        // FFmpeg.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            onDone(false)
            return
        }

        try {
            Log.d("VideoCompressionService", "compressVideoByTranscoder: $compressTaskData")
            taskStore.updateStatus(compressTaskData.id!!, "in_progress")

            val videoBitrate = compressTaskData.videoBitrate
            // A missing audio sample rate becomes -1 and a missing audio bitrate Long.MIN_VALUE
            // before they reach the format builders.
            val audioSampleRate = compressTaskData.audioSampleRate ?: -1
            val audioBitrate = compressTaskData.audioBitrate ?: Long.MIN_VALUE
            val outputHeight = compressTaskData.height
            val outputWidth = compressTaskData.width
            val startDuration = compressTaskData.startDuration
            val endDuration = compressTaskData.endDuration
            val inputUri = compressTaskData.inputFileAbsolutePath
            val outputPath = compressTaskData.outputFileAbsolutePath!!

            val videoTrackFormat =
                d_2.a_2().apply {
                    // The output size is set only when both width and height are present.
                    if (outputHeight != null && outputWidth != null) {
                        val targetSize = O3.b_2(outputWidth.toInt(), outputHeight.toInt())
                        val videoResolution = a4.a_2(targetSize)
                        a(videoResolution)
                    }
                }
                    .e(3f)
                    .b(videoBitrate ?: Long.MIN_VALUE)
                    .c()
            val audioFormat = d4.a_2.b().c(-1).e(audioSampleRate).a(audioBitrate).b()
            val source: c_2
            // A trimmed source is used when either bound is set; each bound is multiplied by
            // 1,000,000 and a missing one becomes 0, so start 2 with no end gives 2000000 and 0.
            if (!(startDuration == null && endDuration == null)) {
                source = c4.b_2(
                    g_2(context, Uri.parse(inputUri)),
                    1000000L * (startDuration ?: 0L),
                    1000000L * (endDuration ?: 0L)
                )
            } else {
                source = g_2(context, Uri.parse(inputUri))
            }

            transcodeFuture = N3.a_2.b(outputPath)
                .a(source)
                .c(audioFormat)
                .e(videoTrackFormat)
                .d(object : N3.b_2 {
                    // A cancelled transcode removes the partial output and marks the task
                    // 'cancelled'.
                    override fun onTranscodeCanceled() {
                        Log.d("VideoCompressionService", "onTranscodeCanceled")
                        FileUtils.deleteFile(compressTaskData.outputFileAbsolutePath)
                        taskStore.updateStatus(compressTaskData.id!!, "cancelled")
                    }

                    // On success the row is marked completed and flagged as natively compressed
                    // before onDone(true) lets the batch move on.
                    override fun onTranscodeCompleted(successCode: Int) {
                        addToGallery(compressTaskData.id!!, compressTaskData.outputFileAbsolutePath)
                        taskStore.updateStatus(compressTaskData.id!!, "completed")
                        taskStore.updateNativeCompressed(compressTaskData.id!!, true)
                        onDone(true)
                        Log.d("VideoCompressionService", "compressVideoByTranscoder: onSuccess: ")
                    }

                    // Failure resets the task to 'queued', and onDone(false) hands it to
                    // executeFFMPEG, which sets it back to 'in_progress'.
                    override fun onTranscodeFailed(exception: Throwable) {
                        taskStore.updateStatus(compressTaskData.id!!, "queued")
                        onDone(false)
                        Log.d("VideoCompressionService", "compressVideoByTranscoder: onFailed: ")
                    }

                    override fun onTranscodeProgress(progress: Double) {
                        // The fraction is scaled and rounded, e.g. 0.374 becomes 37.
                        val percentage = (progress * 100).roundToInt()
                        Log.d(
                            "VideoCompressionService",
                            "onTranscodeProgress: " + percentage.toString()
                        )

                        // Native runs are single-pass, so both pass flags are false and the
                        // notification shows pass 1.
                        updateTaskProgress(
                            compressTaskData.id!!,
                            false,
                            false,
                            percentage
                        )
                        updateProgressNotification(
                            percentage,
                            currentIndex,
                            compressionTasks.size,
                            false,
                            1
                        )
                    }
                })
                .f()
        } catch (e: Exception) {
            Log.e("VideoCompressionService", "compressVideoByTranscoder: $e")
            // Any setup exception is handled like a failed transcode: the status goes back to
            // 'queued' and FFmpeg takes over.
            taskStore.updateStatus(compressTaskData.id!!, "queued")
            onDone(false)
        }
    }

    private fun createChannel(channelId: String, channelName: String): String {
        val chan =
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)

        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        // Does nothing until createProgressNotification has set notificationManager.
        notificationManager?.createNotificationChannel(chan)
        return channelId
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        // Must run before createChannel, which needs the notificationManager set here, and before
        // progressBuilder is used below.
        createProgressNotification()
        // channel id, channel name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel("VideoCompressorProgress", "Compression Progress")
        }

        progressBuilder?.G(NotificationIcons.smallIcon)
        // progressBuilder is non-null here because createProgressNotification has just assigned
        // it.
        val initialNotification = progressBuilder!!.d()

        // A failure to enter the foreground is logged, not rethrown.
        try {
            startForegroundNotification(initialNotification)
        } catch (e: Exception) {
            Log.e("VideoCompressionService", "Error starting foreground service", e)
        }
    }

    override fun onDestroy() {
        // Stops all FFmpegKit sessions and interrupts the native transcode, if one is running, then
        // drops the global FFmpegKit callbacks that point at this service.
        FFmpegKit.cancel()
        transcodeFuture?.cancel(true)
        FFmpegKitConfig.enableStatisticsCallback(null)
        FFmpegKitConfig.enableLogCallback(null)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d("VideoCompressionService", "onTaskRemoved: Called")
        super.onTaskRemoved(rootIntent)

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        context = applicationContext

        // getLongExtra returns 0 when the extra is missing, so batchId is null only when the
        // intent itself is null.
        val batchId = intent?.getLongExtra("batchId", 0)

        Log.d("VideoCompressionService", "onStartCommand: batchId:" + batchId)

        if (batchId != null) {
            startBatch(taskStore.queryBatch(batchId))
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent, so an interrupted batch is not resumed from here.
        return Service.START_NOT_STICKY
    }

    private fun startBatch(compressionTaskDataList: List<CompressTaskData>) {
        // currentIndex is reset before the empty check, so an empty batch leaves the index at 0
        // and registers no FFmpegKit callbacks.
        currentIndex = 0
        if (compressionTaskDataList.isEmpty()) return

        // These callbacks are global to FFmpegKit and capture this service; onDestroy clears them.
        FFmpegKitConfig.enableStatisticsCallback { newStatistics ->
            updateStatistics(newStatistics)
        }

        FFmpegKitConfig.enableLogCallback { log ->
            printLog(log)
        }

        fun runNextTask() {
            // Each finished task starts the next one from inside its callback, so tasks run
            // strictly one at a time; the callback's arguments are ignored.
            fun onTaskFinished(taskId: Long?, exitCode: Int) {
                currentIndex++
                if (currentIndex < compressionTaskDataList.size) {
                    runNextTask()
                } else {
                    // After the last task the progress notification is removed, the service stops,
                    // and the completion notice is posted unless ContextTask's result is true.
                    notificationManager?.cancel(15)
                    stopSelf()

                    if (!ContextTask().execute(context).get())
                        showCompletionNotification()
                }
            }

            val compressionTaskData = compressionTaskDataList[currentIndex]
            startCompressTask(compressionTaskData, ::onTaskFinished)
        }

        // Assigned before the first task starts, since statistics callbacks index into it.
        compressionTasks = compressionTaskDataList
        runNextTask()
    }

    private fun addToGallery(
        compressionTaskDataId: Long, outputFileAbsolutePath: String?
    ) {
        FileUtils.scanFileToGallery(outputFileAbsolutePath) { mediaId, processedPath ->
            Log.d("VideoCompressionService", "handleAddMediaGallery: $processedPath")
            Log.d("VideoCompressionService", "handleAddMediaGallery: $mediaId")

            // The media id is saved only when the scan returned a URI whose path gave a last
            // segment.
            if (mediaId != null) {
                TaskDatabase(MainActivity.context).updateCompressedAssetId(compressionTaskDataId, mediaId)
            }
        }
    }
}
