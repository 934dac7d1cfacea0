// Stand-in for FFmpegKit's Statistics: the output time that ffmpeg reports, in milliseconds.
package com.antonkarpenko.ffmpegkit

/**
 * Only the time is kept, as whole milliseconds, while FFmpegKit's Statistics also carries frame,
 * size, bitrate and speed.
 */
class Statistics(val sessionId: Long, val time: Long)
