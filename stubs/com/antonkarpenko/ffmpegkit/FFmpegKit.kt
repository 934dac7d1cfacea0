// Stand-in for FFmpegKit's FFmpegKit: runs each command with Debian's ffmpeg in a background thread.
package com.antonkarpenko.ffmpegkit

import kotlin.concurrent.thread

object FFmpegKit {
    @JvmStatic
    fun executeAsync(command: String?, completeCallback: (FFmpegSession) -> Unit): FFmpegSession {
        val session = FFmpegKitConfig.newSession()
        // Each call gets its own new thread here, while FFmpegKit runs async sessions on a bounded
        // shared executor.
        thread(name = "ffmpeg-session-${session.sessionId}") {
            session.run(FFmpegKitConfig.parseArguments(command))
            completeCallback(session)
        }
        return session
    }

    /** Stops every running session; each ends with [ReturnCode.CANCEL]. */
    @JvmStatic
    fun cancel() {
        FFmpegKitConfig.runningSessions().forEach { it.cancel() }
    }
}
