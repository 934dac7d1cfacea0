// Stand-in for FFmpegKit's FFmpegSession: one run of Debian's ffmpeg.
package com.antonkarpenko.ffmpegkit

import ffmpeg.FfmpegProcess
import java.io.IOException

class FFmpegSession internal constructor(val sessionId: Long) {
    /**
     * Reading this before the run ends throws here, while FFmpegKit's getReturnCode gives null
     * until the session completes.
     */
    lateinit var returnCode: ReturnCode
        private set

    private val logs = StringBuffer()
    val logsAsString: String get() = logs.toString()

    internal val isRunning: Boolean get() = !::returnCode.isInitialized

    @Volatile
    private var process: FfmpegProcess? = null

    @Volatile
    private var cancelled = false

    internal fun run(arguments: List<String>) {
        val exitCode = try {
            val started = FfmpegProcess(arguments)
            process = started
            if (cancelled) started.stop()
            started.waitFor { line ->
                logs.append(line).append('\n')
                FFmpegKitConfig.log(Log(sessionId, line))
                FfmpegProcess.millisAfter("time=", line)?.let {
                    FFmpegKitConfig.statistics(Statistics(sessionId, it))
                }
            }
        } catch (e: IOException) {
            logs.append(e.message).append('\n')
            1
        }
        returnCode = ReturnCode(if (cancelled) ReturnCode.CANCEL else exitCode)
    }

    internal fun cancel() {
        cancelled = true
        process?.stop()
    }
}
