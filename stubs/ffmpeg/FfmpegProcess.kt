// Runs Debian's ffmpeg for the FFmpegKit and transcoder stand-ins in stubs/.
package ffmpeg

import java.io.File

class FfmpegProcess(arguments: List<String>) {
    private val process: Process = ProcessBuilder(listOf("ffmpeg") + arguments)
        .redirectErrorStream(true)
        .redirectInput(File("/dev/null"))
        .start()

    /**
     * Hands each line that ffmpeg prints to [onLine] (its progress lines end in a carriage return),
     * and returns ffmpeg's exit code once it has ended.
     */
    fun waitFor(onLine: (String) -> Unit): Int {
        val reader = process.inputStream.bufferedReader()
        val line = StringBuilder()
        while (true) {
            val c = reader.read()
            if (c == -1 || c == '\n'.code || c == '\r'.code) {
                if (line.isNotBlank()) onLine(line.toString())
                line.setLength(0)
                if (c == -1) break
            } else {
                line.append(c.toChar())
            }
        }
        return process.waitFor()
    }

    fun stop() {
        process.destroy()
    }

    companion object {
        /**
         * The clock value that follows [key] in [line], in milliseconds: "time=00:01:02.50" gives
         * 62500. Null when the line has none.
         */
        fun millisAfter(key: String, line: String): Long? {
            val match = Regex(Regex.escape(key) + "\\s*(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)").find(line)
                ?: return null
            val (hours, minutes, seconds) = match.destructured
            return (hours.toLong() * 3600 + minutes.toLong() * 60) * 1000 + (seconds.toDouble() * 1000).toLong()
        }
    }
}
