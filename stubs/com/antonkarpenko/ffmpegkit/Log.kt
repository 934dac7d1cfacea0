// Stand-in for FFmpegKit's Log: one line that ffmpeg printed.
package com.antonkarpenko.ffmpegkit

/**
 * This carries no log level, unlike FFmpegKit's Log.
 */
class Log(val sessionId: Long, val message: String)
