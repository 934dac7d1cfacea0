// Stand-in for FFmpegKit's FFmpegKitConfig: the global callbacks and the sessions of the stand-in.
package com.antonkarpenko.ffmpegkit

import java.util.concurrent.atomic.AtomicLong

object FFmpegKitConfig {
    @Volatile
    private var statisticsCallback: ((Statistics) -> Unit)? = null

    @Volatile
    private var logCallback: ((Log) -> Unit)? = null

    private val nextSessionId = AtomicLong(1)
    private val sessions = mutableListOf<FFmpegSession>()

    @JvmStatic
    fun enableStatisticsCallback(callback: ((Statistics) -> Unit)?) {
        statisticsCallback = callback
    }

    @JvmStatic
    fun enableLogCallback(callback: ((Log) -> Unit)?) {
        logCallback = callback
    }

    /** Forgets the sessions that have ended. */
    @JvmStatic
    fun clearSessions() {
        // FFmpegKit's clearSessions drops every session from its history, while this one keeps the
        // sessions still running.
        synchronized(sessions) { sessions.removeAll { !it.isRunning } }
    }

    internal fun newSession(): FFmpegSession =
        FFmpegSession(nextSessionId.getAndIncrement()).also { synchronized(sessions) { sessions.add(it) } }

    internal fun runningSessions(): List<FFmpegSession> =
        synchronized(sessions) { sessions.filter { it.isRunning } }

    internal fun log(log: Log) {
        logCallback?.invoke(log)
    }

    internal fun statistics(statistics: Statistics) {
        statisticsCallback?.invoke(statistics)
    }

    /** Splits a command at spaces; a part in double or single quotes stays whole. */
    internal fun parseArguments(command: String?): List<String> =
        Regex("\"([^\"]*)\"|'([^']*)'|\\S+").findAll(command.orEmpty())
            .map { it.groups[1]?.value ?: it.groups[2]?.value ?: it.value }
            .toList()
}
